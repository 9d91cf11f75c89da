/*
 * Holds the proxy's main settings as one object tied to the file config.yml through its
 * SafeYamlSerializable base, using a serializer config that turns MACRO_CASE field names into
 * snake_case YAML keys and handles ReadyComponentMessage values. Top-level fields hold global
 * options, LISTENERS holds nested LISTENER blocks, and SERVERS maps server names to SERVER blocks.
 * Defaults come partly from field initializers and partly from the instance initializer block at
 * the end of the class. Java runs those in source order, after the superclass constructor returns.
 * IMP is a single shared instance created when the class is first loaded.
 */
package net.caltano.nullcordx.config.bungee;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.MapType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

public class BungeeCordSettings extends SafeYamlSerializable {
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
            .setCommentValueIndent(1)
            .setFieldNameStyle(NameStyle.MACRO_CASE)
            .setNodeNameStyle(NameStyle.SNAKE_CASE)
            .registerSerializer(new ReadyComponentMessageSerializer())
            .build();
    /**
     * Must stay below CONFIG: static fields initialize in source order, so moving IMP above it
     * would run the constructor while CONFIG is still null and pass null to the base class.
     */
    @Transient
    public static final BungeeCordSettings IMP = new BungeeCordSettings();

    /**
     * The relative path resolves against the working directory. Every field default in this class
     * is assigned only after this super call returns, because Java runs instance initializers
     * after the superclass constructor.
     */
    public BungeeCordSettings() {
        super(Paths.get("config.yml"), CONFIG);
    }

    /**
     * Defaults to one LISTENER built by its no-argument constructor. Collections.singletonList is
     * immutable, so code that adds or removes listeners on the default value must first replace
     * the list. The annotation names ArrayList as the concrete list type for this field.
     */
    @Comment({@CommentValue("Configuration for listeners"),
            @CommentValue,
            @CommentValue("query_port - What port to run the UDP query on"),
            @CommentValue,
            @CommentValue("motd - The message to be displayed in the multiplayer menu when players ping the server"),
            @CommentValue,
            @CommentValue("tab_list - The tab list has a choice of 3 options:"),
            @CommentValue(" GLOBAL_PING: This shows all players connected to the proxy, complete with ping."),
            @CommentValue(" GLOBAL: As above, but without updating their ping."),
            @CommentValue(" SERVER: This shows the local players on the server you are connected to."),
            @CommentValue,
            @CommentValue("query_enabled - Whether to enable UDP query."),
            @CommentValue,
            @CommentValue("proxy_protocol - This allows the server to support the HAProxy PROXY protocol."),
            @CommentValue("Most users shouldn't need to enable this."),
            @CommentValue,
            @CommentValue("forced_hosts - Allows for redirection."),
            @CommentValue("If the pvp.network.example sub-domain of the domain network.example is joined, it will bypass the default server and go to the server that is stated in the config, in this case directly to the pvp server."),
            @CommentValue("Note: this requires you to make sub-domains forwarded to your BungeeCord address via the main Dynamic DNS as for your main domain."),
            @CommentValue,
            @CommentValue("ping_passthrough - Whether to pass the ping through when we can reliably get the target server (force default server)."),
            @CommentValue("When true, Bungee displays the player count and MOTD of the backend server, when the forced hosts are queried."),
            @CommentValue,
            @CommentValue("priorities - When a player connects for the first time or if force_default_server is enabled then BungeeCord goes through this list of servers from top to bottom and tries to forward the connection to each of them."),
            @CommentValue("So if you would like to support multiple client versions, simply specify at least one server per version and BungeeCord will do the matching for you."),
            @CommentValue,
            @CommentValue("bind_local_address - Whether the address Bungee uses to connect to your servers will be explicitly set to the address Bungee is listening on."),
            @CommentValue("This serves no purpose unless your system has multiple IP addresses."),
            @CommentValue,
            @CommentValue("host - The IP and Port in which the BungeeCord instance will be hosted on."),
            @CommentValue("Use 0.0.0.0 to listen to all IPs (recommended)."),
            @CommentValue,
            @CommentValue("max_players - The max player limit shown in the minecraft client's multiplayer menu."),
            @CommentValue("Note that this limit is fake, you can set it to 0, players will still be able to join. Look at player_limit above for a \"real\" player limit."),
            @CommentValue,
            @CommentValue("tab_size - The amount of players that will show up in the tab list (Pressing tab on keyboard)"),
            @CommentValue,
            @CommentValue("force_default_server - If true, the player will always connect to the default servers specified in the priorities list when they join the server."),
            @CommentValue("if false, the player will join the server they were last connected to. Note: forced_hosts does NOT override this."),
            @CommentValue("To make the forced_hosts setting work, set this to false. Should be kept on for cracked server!")})
    @CollectionType(ArrayList.class)
    public List<LISTENER> LISTENERS = Collections.singletonList(new LISTENER());

    /**
     * One block inside listeners. The first group of fields below gets defaults from initializers;
     * the rest get values only from the two constructors, so any new constructor must assign
     * PING_PASSTHROUGH through FORCE_DEFAULT_SERVER or they stay false, 0 or null.
     */
    public static class LISTENER {
        /**
         * Field initializers run before this body, so FORCED_HOSTS is already an empty
         * LinkedHashMap when the sample host is added; the result is one entry mapping
         * pvp.network.example to pvp.
         */
        public LISTENER() {
            FORCED_HOSTS.put("pvp.network.example", "pvp");
            PING_PASSTHROUGH = false;
            // The single entry names lobby, the server the outer SERVERS map defines by default;
            // like LISTENERS, this list is immutable.
            PRIORITIES = Collections.singletonList("lobby");
            BIND_LOCAL_ADDRESS = true;
            // Listens on all IPv4 interfaces at port 25577, the same number as the QUERY_PORT
            // default.
            HOST = "0.0.0.0:25577";
            // By the LISTENERS text this count is only shown to clients; PLAYER_LIMIT in the outer
            // class holds the real cap.
            MAX_PLAYERS = 1;
            TAB_SIZE = 60;
            FORCE_DEFAULT_SERVER = false;
        }

        /**
         * Assigns the same defaults as the no-argument constructor and then overwrites every one
         * with the arguments, so the result depends only on what is passed in. The FORCED_HOSTS
         * argument replaces the map that got the sample entry, so the caller's map is stored by
         * reference without that entry, and null arguments are stored as null.
         */
        public LISTENER(int QUERY_PORT, ReadyComponentMessage MOTD, String TAB_LIST, boolean QUERY_ENABLED,
                        boolean PROXY_PROTOCOL, Map<String, String> FORCED_HOSTS, boolean PING_PASSTHROUGH,
                        List<String> PRIORITIES, boolean BIND_LOCAL_ADDRESS, String HOST, int MAX_PLAYERS, int TAB_SIZE,
                        boolean FORCE_DEFAULT_SERVER) {
            this.FORCED_HOSTS.put("pvp.network.example", "pvp");
            this.PING_PASSTHROUGH = false;
            this.PRIORITIES = Collections.singletonList("lobby");
            this.BIND_LOCAL_ADDRESS = true;
            this.HOST = "0.0.0.0:25577";
            this.MAX_PLAYERS = 1;
            this.TAB_SIZE = 60;
            this.FORCE_DEFAULT_SERVER = false;
            this.QUERY_PORT = QUERY_PORT;
            this.MOTD = MOTD;
            this.TAB_LIST = TAB_LIST;
            this.QUERY_ENABLED = QUERY_ENABLED;
            this.PROXY_PROTOCOL = PROXY_PROTOCOL;
            this.FORCED_HOSTS = FORCED_HOSTS;
            this.PING_PASSTHROUGH = PING_PASSTHROUGH;
            this.PRIORITIES = PRIORITIES;
            this.BIND_LOCAL_ADDRESS = BIND_LOCAL_ADDRESS;
            this.HOST = HOST;
            this.MAX_PLAYERS = MAX_PLAYERS;
            this.TAB_SIZE = TAB_SIZE;
            this.FORCE_DEFAULT_SERVER = FORCE_DEFAULT_SERVER;
        }

        public int QUERY_PORT = 25577;
        public ReadyComponentMessage MOTD = new ReadyComponentMessage("<blue>Another NullCordX server");
        /**
         * A plain String, so the three mode names listed in the LISTENERS text are not checked
         * here; any text is kept as written.
         */
        public String TAB_LIST = "GLOBAL_PING";
        public boolean QUERY_ENABLED = false;
        public boolean PROXY_PROTOCOL = false;
        /**
         * The annotation names LinkedHashMap as the map type, which keeps host entries in
         * insertion order.
         */
        @MapType(LinkedHashMap.class)
        public Map<String, String> FORCED_HOSTS = new LinkedHashMap<>();
        /**
         * These fields have no initializer and get their values only from the constructors above.
         */
        public boolean PING_PASSTHROUGH;
        @CollectionType(ArrayList.class)
        public List<String> PRIORITIES;
        public boolean BIND_LOCAL_ADDRESS;
        public String HOST;
        public int MAX_PLAYERS;
        public int TAB_SIZE;
        public boolean FORCE_DEFAULT_SERVER;
    }

    /**
     * Keys are server names such as lobby, which PRIORITIES entries and FORCED_HOSTS values refer
     * to. The initializer block at the end of the class adds the lobby entry, which works only
     * because this field initializer runs first and the map is non-null by then.
     */
    @NewLine
    @Comment({@CommentValue("Configuration for servers"),
            @CommentValue,
            @CommentValue("motd - The message to be displayed in the multiplayer menu when players ping the server."),
            @CommentValue("address - The address of the backend server to which the proxy will try to connect the player"),
            @CommentValue("restricted - Prevents players from joining the server unless they have the bungeecord.server.[servername] permission")})
    @MapType(LinkedHashMap.class)
    public Map<String, SERVER> SERVERS = new LinkedHashMap<>();

    @NewLine
    @Comment({@CommentValue("Whether to enable IP (which forwards the players true IP to Bukkit, rather than the proxy IP) and UUID forwarding (which forwards the players true online-mode UUID to Bukkit, rather than an offline-mode username hash!)"),
            @CommentValue("If you're running an online-mode: true server, It is highly recommended you use this option.")})
    public boolean IP_FORWARD;

    @NewLine
    @Comment(@CommentValue("This makes the server send the IP of connecting players to Mojang to check if they are using a proxy to connect to the BungeeCord."))
    public boolean PREVENT_PROXY_CONNECTIONS;

    @NewLine
    @Comment(@CommentValue("Whether the BungeeCord instance will authenticate with the Mojang servers. If set to false, cracked players will also be able to join your server."))
    public boolean ONLINE_MODE;

    @NewLine
    @Comment(@CommentValue("Choose if your BungeeCord instance supports Forge clients or not."))
    public boolean FORGE_SUPPORT;

    @NewLine
    @Comment(@CommentValue("Should a proxy reject connections made via transfer? This will prevent the player from connecting if he was sent to this proxy."))
    public boolean REJECT_TRANSFERS;

    @NewLine
    @Comment(@CommentValue("When a player ping a BungeeCord server, that ping is also included in the BungeeCord console."))
    public boolean LOG_PINGS;

    @NewLine
    @Comment(@CommentValue("When a player writes a BungeeCord command, that command is also included in the BungeeCord console."))
    public boolean LOG_COMMANDS;

    @NewLine
    @Comment(@CommentValue("Should the proxy always expect a secure profile from a client?"))
    public boolean ENFORCE_SECURE_PROFILE;

    /**
     * Default from the initializer block is 20 * 1000 = 20000 ms.
     */
    @NewLine
    @Comment(@CommentValue("After how many milliseconds to close the connection if no packet has been sent?"))
    public int TIMEOUT;

    /**
     * Default 256: by the rule in the text, a 300-byte packet is compressed and a 200-byte one is
     * not; -1 turns compression off.
     */
    @NewLine
    @Comment(@CommentValue("If the packet is larger than this value, it will be compressed. Use -1 to disable compression."))
    public int NETWORK_COMPRESSION_THRESHOLD;

    /**
     * Default is -1, so cached ping results are not used unless this is changed.
     */
    @NewLine
    @Comment(@CommentValue("For how long in milliseconds BungeeCord should use cached results of server pings instead of manually pinging them to get the playercount. (-1 to disable)"))
    public int REMOTE_PING_CACHE;

    @NewLine
    @Comment(@CommentValue("How long in milliseconds BungeeCord will try to ping a server to get the playercount before cancelling the connection."))
    public int REMOTE_PING_TIMEOUT;

    /**
     * The example in the text follows from the defaults in the initializer block: a limit of 6 and
     * CONNECTION_THROTTLE of 4 * 1000 = 4000 ms.
     */
    @NewLine
    @Comment({@CommentValue("Once an IP has connected connection_throttle_limit times within connection_throttle milliseconds, it must wait connection_throttle milliseconds before attempting to connect again."),
            @CommentValue("Example: With default settings, an IP may make 6 connection attempts in 4000ms (4s) before the IP is forced to wait 4s before connecting again.")})
    public int CONNECTION_THROTTLE_LIMIT;

    @NewLine
    @Comment(@CommentValue("The time delay before a client is allowed to connect again after a recent connection attempt to prevent attacks (in milliseconds)."))
    public int CONNECTION_THROTTLE;

    @NewLine
    @Comment(@CommentValue("How long in milliseconds BungeeCord will try to connect a player to a server before cancelling the connection."))
    public int SERVER_CONNECT_TIMEOUT;

    /**
     * Default -1 falls in the 0-or-below range the text describes, so there is no global cap by
     * default.
     */
    @NewLine
    @Comment(@CommentValue("Global player limit for your BungeeCord instance. If set to 0 or below, this will allow an unlimited amount of users to join."))
    public int PLAYER_LIMIT;

    @NewLine
    @Comment(@CommentValue("Use this to disable commands on your BungeeCord instance."))
    @CollectionType(ArrayList.class)
    public List<String> DISABLED_COMMANDS;

    @NewLine
    @Comment({@CommentValue("These are the permissions of what commands or actions you can use within the proxy."),
            @CommentValue("Please note, that these are different to Bukkit/Spigot permissions."),
            @CommentValue("The permissions are group based and are used to attach players later on in the configuration."),
            @CommentValue("All players will have ability to use the commands under default, those players given the admin group in the groups section are allowed to use the extra commands for BungeeCord as stated below that group."),
            @CommentValue("Note each group only inherits default so you may need to put the same node in different groups if you add more.")})
    @MapType(LinkedHashMap.class)
    public Map<String, List<String>> PERMISSIONS;

    @NewLine
    @Comment({@CommentValue("Here, you can assign players to a permission group that you created earlier in the configuration."),
            @CommentValue("The format is groups, followed by each player, followed by each group they are in."),
            @CommentValue("By default example_admin is given admin group, which gives permissions as defined by permissions section."),
            @CommentValue("Every player has default. Only add players who need more than the default permissions.")})
    @MapType(LinkedHashMap.class)
    public Map<String, List<String>> GROUPS;

    /**
     * Filled with a random UUID string in the initializer block.
     */
    @NewLine
    @Comment({@CommentValue("A unique value used for metrics statistics."),
            @CommentValue("Not used by proxy anywhere, but can be used for plugins.")})
    public String STATS;
    public long CONFIG_VERSION;

    /**
     * One entry of SERVERS. The no-argument form keeps the field defaults below, while the
     * three-argument form replaces all three and stores nulls as given.
     */
    public static class SERVER {
        public SERVER() {
        }

        public SERVER(ReadyComponentMessage MOTD, String ADDRESS, boolean RESTRICTED) {
            this.MOTD = MOTD;
            this.ADDRESS = ADDRESS;
            this.RESTRICTED = RESTRICTED;
        }

        /**
         * Same text and address as the lobby entry the outer initializer block creates.
         */
        public ReadyComponentMessage MOTD = new ReadyComponentMessage("<blue>Just another NullCordX - Forced Host");
        public String ADDRESS = "localhost:25565";
        public boolean RESTRICTED = false;
    }

    {
        // This block runs after every field initializer above it, so SERVERS is already a map
        // here. The lobby entry repeats the SERVER defaults, so new SERVER() would produce the
        // same values.
        SERVERS.put("lobby", new SERVER(new ReadyComponentMessage("<blue>Just another NullCordX - Forced Host"), "localhost:25565", false));
        IP_FORWARD = false;
        PREVENT_PROXY_CONNECTIONS = false;
        ONLINE_MODE = false;
        FORGE_SUPPORT = false;
        REJECT_TRANSFERS = true;
        LOG_PINGS = false;
        LOG_COMMANDS = false;
        ENFORCE_SECURE_PROFILE = false;
        // Durations are written as seconds times 1000 to give milliseconds: 20000 here, 5000 for
        // the ping and connect timeouts, and 4000 for the throttle window.
        TIMEOUT = 20 * 1000;
        NETWORK_COMPRESSION_THRESHOLD = 256;
        REMOTE_PING_CACHE = -1;
        REMOTE_PING_TIMEOUT = 5 * 1000;
        CONNECTION_THROTTLE_LIMIT = 6;
        CONNECTION_THROTTLE = 4 * 1000;
        SERVER_CONNECT_TIMEOUT = 5 * 1000;
        // -1 means no global cap, per the PLAYER_LIMIT text.
        PLAYER_LIMIT = -1;
        // Immutable one-item list; code that disables commands at runtime must replace it rather
        // than add to it.
        DISABLED_COMMANDS = Collections.singletonList("disabledcommandhere");
        PERMISSIONS = new LinkedHashMap<>();
        // Arrays.asList gives fixed-size lists, so entries can be replaced, but adding or removing
        // needs a copy into a new list.
        PERMISSIONS.put("default", Arrays.asList("bungeecord.command.server", "bungeecord.command.list"));
        PERMISSIONS.put("admin", Arrays.asList("bungeecord.command.alert", "bungeecord.command.end", "bungeecord.command.ip", "bungeecord.command.reload", "bungeecord.command.kick",
                "nullcordx.player", "nullcordx.player.help", "nullcordx.player.stats",
                "nullcordx.player.livestats.default", "nullcordx.player.livestats.cpu", "nullcordx.player.livestats.network", "nullcordx.player.livestats.upstream_network", "nullcordx.player.livestats.downstream_network"));

        GROUPS = new LinkedHashMap<>();
        // Maps a player name to its groups; the group admin matches the PERMISSIONS key above, as
        // the GROUPS text describes. The singleton list is immutable.
        GROUPS.put("example_admin", Collections.singletonList("admin"));
        // Each new instance, IMP included, draws a fresh random UUID, so this default differs on
        // every construction.
        STATS = UUID.randomUUID().toString();
        CONFIG_VERSION = 1;
    }
}
