/*
 * Describes the first-version layout of the proxy's main YAML settings file and gives each setting
 * its default value. Each public instance field becomes one setting, and each field whose type is
 * a nested static class becomes a nested section, while the annotations supply the comment lines
 * and blank lines placed around them. The static CONFIG sets how the serializer base names nodes
 * and which custom serializers convert message and IP-address values. The constructor passes
 * CONFIG and the file path to that base. Static fields marked transient stay out of the file.
 */
package net.caltano.nullcordx.config.migration.configs.config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.caltano.nullcordx.config.IpAddresses;
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.serializers.IpAddressesSerializer;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

/**
 * Holds data only: every setting is a public mutable field, and the class has no methods beyond
 * the constructor.
 */
public class ConfigSettingsV1 extends SafeYamlSerializable {

  /**
   * Built once and shared by every instance. Field names are declared in macro case and nodes are
   * written in kebab case, so YOUR_LICENSE maps to a your-license node. Comment values get an
   * indent of one, the two registered serializers cover the custom value types, and fields absent
   * from a loaded file are not logged.
   */
  @Transient
  private static final SerializerConfig CONFIG =
      new SerializerConfig.Builder()
          .setCommentValueIndent(1)
          .setFieldNameStyle(NameStyle.MACRO_CASE)
          .setNodeNameStyle(NameStyle.KEBAB_CASE)
          .registerSerializer(new ReadyComponentMessageSerializer())
          .registerSerializer(new IpAddressesSerializer())
          .setLogMissingFields(false)
          .build();

  /**
   * The path is relative, so Paths resolves it against the process working directory when it is
   * used; both arguments go unchanged to the base class constructor.
   */
  public ConfigSettingsV1() {
    super(Paths.get("NullCordX/config.yml"), CONFIG);
  }
  /**
   * Static and transient, so neither prefix is read from or written to the file; these are
   * constants, not settings.
   */
  @Transient public static final String PREFIX = "§9§lNull§b§lCord§f§lX";
  @Transient public static final String PREFIX_MODERN = "<blue><bold>Null<aqua><bold>Cord<white><bold>X<reset>";

  /**
   * The bare CommentValue between the two lines produces a blank comment line. The field stays
   * non-final, as the suppressed inspection shows, so a loaded value can be assigned into it over
   * the placeholder default.
   */
  @Comment({
    @CommentValue("For running the proxy, a license is needed (Provided on website)"),
    @CommentValue,
    @CommentValue(
        "If you want to report issues, report them on the official discord: https://discord.proxyvendor.example")
  })
  @SuppressWarnings("FieldMayBeFinal")
  public String YOUR_LICENSE = "YOUR-LICENSE";

  /**
   * Every section field starts with a fresh instance of its nested class, so a new object already
   * holds a complete set of defaults before anything is loaded.
   */
  public LANGUAGE LANGUAGE = new LANGUAGE();

  public PERFORMANCE PERFORMANCE = new PERFORMANCE();

  public PROTECTION PROTECTION = new PROTECTION();

  public GEYSER_DETECTION GEYSER_DETECTION = new GEYSER_DETECTION();

  public MODULES MODULES = new MODULES();

  public LOGS LOGS = new LOGS();

  public DYNAMIC_DNS DYNAMIC_DNS = new DYNAMIC_DNS();

  /**
   * Entries are strings, so one list can hold single protocol numbers as well as hyphenated ranges
   * such as 47-753. The default is the immutable empty list, which disables nothing, and
   * CollectionType names ArrayList as the list class to build for loaded values.
   */
  @NewLine
  @Comment({
    @CommentValue("List of game protocols you want to disable."),
    @CommentValue(
        "All available protocol list: https://minecraft.fandom.com/wiki/Protocol_version"),
    @CommentValue(
        "You can specify the version ranges you want to disable. For example 47-753 (disable versions from 1.8 to 1.16.3)")
  })
  @CollectionType(ArrayList.class)
  public List<String> DISABLED_PROTOCOLS = Collections.emptyList();

  /**
   * Multiplies the initial online count: for example 1.5 turns 120 into 180, while the default 1.0
   * leaves the count unchanged. A double allows fractional factors.
   */
  @NewLine
  @Comment(
      @CommentValue(
          "Online counter multiplier. The initial online value is multiplied by this number."))
  public double ONLINE_BOOSTER = 1.0;

  @NewLine
  @Comment(
      @CommentValue(
          "Some servers are sending titles that do not disappear, Should we reset it? (This only works on 1.19/1.20x)"))
  public boolean RESET_TITLE_ON_UPSTREAM = false;

  @NewLine
  @Comment(
      @CommentValue(
          "Should the proxy try to send a player to specified server (first) in the server priority?"))
  public boolean LOBBY_KICK_REDIRECT_OVERRIDE = false;

  @NewLine
  @Comment({
    @CommentValue("Should the proxy hide connection error messages to the player?"),
    @CommentValue(
        "Instead, a message will always be written stating that an error has occurred in your connection.")
  })
  public boolean HIDE_EXCEPTION_ON_CONNECTION_ERROR = false;

  @NewLine
  @Comment({
    @CommentValue("Option to modify the server icon name."),
    @CommentValue(
        "Note that if you have cached custom motd enabled in motd.yml, this setting has no effect and you need to specify the path to the favicon in that file.")
  })
  public String SERVER_ICON_NAME = "server-icon.png";

  @NewLine
  @Comment({
    @CommentValue("Should the proxy enforce offline uuid for licensed accounts?"),
    @CommentValue("Enable if you want exactly the same behavior as in BotFilter.")
  })
  public boolean ALWAYS_APPLY_OFFLINE_UUID = false;

  /**
   * In seconds, so the default 30 keeps a cached query session for half a minute.
   */
  @NewLine
  @Comment(
      @CommentValue("How long should a session cache last in seconds for the query?"))
  public int QUERY_SESSION_CACHE_TIME = 30;

  /**
   * Declared as a long, unlike the other numeric settings, and carries no comment annotation; its
   * value 1 matches the V1 suffix of the class. As an instance field it is written to the file,
   * unlike the static prefixes.
   */
  public long CONFIG_VERSION = 1;

  /**
   * Groups several kinds of performance switch: event suppression, packet compression, where and
   * how cached packets are buffered, handler caching, buffer slicing, flush consolidation and TCP
   * fast open.
   */
  @NewLine
  @Comment(@CommentValue("You can improve the performance of the proxy by touching these aspects"))
  public static class PERFORMANCE {

    /**
     * Defaults to true, unlike the other event switches in this section, so only this event is
     * skipped out of the box.
     */
    @Comment({
      @CommentValue("Disable calling the ConnectionInitEvent added by Waterfall."),
      @CommentValue(
          "In large attacks, this event can potentially affect the performance of the proxy."),
      @CommentValue("You must turn this setting off if you have a plugin that depends on this event.")
    })
    public boolean DISABLE_CONNECTION_INIT_EVENT = true;

    @NewLine
    @Comment({
      @CommentValue(
          "Disable calling the ClientConnectionEvent event. Can increase performance on large attacks."),
      @CommentValue(
          "You must turn this setting off if you have a plugin that depends on this event.")
    })
    public boolean DISABLE_CLIENT_CONNECTION_EVENT = false;

    @NewLine
    @Comment({
      @CommentValue(
          "Disable calling the PlayerHandshakeEvent event. Can increase performance on large attacks."),
      @CommentValue(
          "You must turn this setting off if you have a plugin that depends on this event.")
    })
    public boolean DISABLE_PLAYER_HANDSHAKE_EVENT = false;

    @NewLine
    @Comment(
        @CommentValue(
            "Disable calling the UserFailedCheckEvent event. May slightly improve performance during large bot attacks."))
    public boolean DISABLE_USER_FAILED_CHECK_EVENT = false;

    /**
     * A plain int, so the type does not enforce the 1 to 9 range; the default 6 sits near the
     * middle of it.
     */
    @NewLine
    @Comment({
      @CommentValue("How the proxy will compress packets?"),
      @CommentValue("Higher values will use more CPU load (from level 1 - 9)"),
      @CommentValue("Keep this option by default if you don't know what are you doing.")
    })
    public int COMPRESSION_LEVEL = 6;

    /**
     * Works with the pooled-allocator switch below: this one chooses direct or heap memory for
     * cached packets, and that one chooses whether their buffers come from a pool.
     */
    @NewLine
    @Comment({
      @CommentValue(
          "If enabled, the proxy will write cached packets such as captchas to direct memory."),
      @CommentValue(
          "This can improve performance during bot attacks, however this memory is allocated outside the heap memory which means it will ignore the xms and xmx settings."),
      @CommentValue("If disabled, packets will always be cached in heap memory.")
    })
    public boolean CACHE_PACKETS_IN_DIRECT_MEMORY = true;

    @NewLine
    @Comment({
      @CommentValue("Should the proxy use PooledByteBufAllocator for cached packets?"),
      @CommentValue(
          "Using a pool can increase the speed of generating cached packets, but it also increases memory consumption."),
      @CommentValue("Disable this option if cached packets take up a lot of memory.")
    })
    public boolean USE_POOLED_BYTE_BUF_ALLOCATOR_FOR_CACHED_PACKETS = true;

    @NewLine
    @Comment({
      @CommentValue("Should the proxy cache the decoder and encoder?"),
      @CommentValue(
          "If there are plugins that change the decoder and encoder, you must disable this.")
    })
    public boolean CACHE_DECODER_AND_ENCODER_HANDLERS = true;

    /**
     * Has its effect only when entity rewriting is disabled in the other config file its comment
     * names, so enabling this alone may change nothing.
     */
    @NewLine
    @Comment({
      @CommentValue("Should the proxy slice the buffer instead of copying them?"),
      @CommentValue("May slightly increase performance when decoding large packets."),
      @CommentValue(
          "Please note that this function only works if entity rewriting is disabled in the waterfall.yml config."),
      @CommentValue("If there is a plugin that modifies the buffer, you should disable this option.")
    })
    public boolean SLICE_INSTEAD_OF_COPY = true;

    @NewLine
    @Comment(@CommentValue("Should the proxy enable the new ConsolidationFlush of netty?"))
    public boolean CONSOLIDATE_FLUSHES = true;

    /**
     * Splits fast-open settings by direction: the nested LISTENER covers incoming connections, and
     * DOWNSTREAM_ENABLED covers connections the proxy opens to backends.
     */
    @NewLine
    @Comment(@CommentValue("Configuration for tcp fast open"))
    public TCP_FAST_OPEN TCP_FAST_OPEN = new TCP_FAST_OPEN();

    public static class TCP_FAST_OPEN {

      public LISTENER LISTENER = new LISTENER();

      /**
       * The LISTENER field is declared above this class; the class-level annotation supplies the
       * comment for that section.
       */
      @Comment(@CommentValue("Configuration for incoming connections"))
      public static class LISTENER {

        @Comment(
            @CommentValue("Should the proxy support TFO when listening incoming connection?"))
        public boolean ENABLED = false;

        /**
         * Queue length for pending fast-open connections on the listening side; the default is 3.
         */
        @NewLine
        @Comment(
            @CommentValue(
                "How many maximum number of outstanding (waiting to be accepted) TFO connections should be?"))
        public int MAX_CONNECTIONS = 3;
      }

      @NewLine
      @Comment(
          @CommentValue(
              "Should the proxy support TFO when opening a connection to the backend server?"))
      public boolean DOWNSTREAM_ENABLED = true;
    }
  }

  /**
   * Groups four protection areas, each held in a field that starts with its own defaults.
   */
  @NewLine
  @Comment(@CommentValue("General protection settings"))
  public static class PROTECTION {

    public SPAM_ATTACK_DETECTION SPAM_ATTACK_DETECTION = new SPAM_ATTACK_DETECTION();

    public BLACKLIST BLACKLIST = new BLACKLIST();

    public ANTIEXPLOIT ANTIEXPLOIT = new ANTIEXPLOIT();

    public TIMEOUT_INIT_CONNECTION TIMEOUT_INIT_CONNECTION = new TIMEOUT_INIT_CONNECTION();

    @Comment(@CommentValue("Configuration for spam attack detection"))
    public static class SPAM_ATTACK_DETECTION {
      /**
       * With the defaults, more than 500 connections counted within the 60000 ms window, which is
       * one minute, switch attack mode on. Protection then lasts 300000 ms, which is five minutes.
       * All three are ints, and in milliseconds an int tops out near 24.8 days.
       */
      @Comment({
        @CommentValue(
            "This function turns on the attack mode if more than this value is connected in a certain time."),
        @CommentValue("This depends on your server traffic, you must increase it while players amount.")
    })
      public int SPAM_THRESHOLD = 500;

      @NewLine
      @Comment(
          @CommentValue(
              "How long should it take before checking if the server is under attack in order to reset the spam counter or continue to consider the server under attack. In milliseconds 1 sec = 1000"))
      public int SPAM_THRESHOLD_TIME = 60000;

      @NewLine
      @Comment(
          @CommentValue("How long is the protection active? In milliseconds 1 sec = 1000"))
      public int SPAM_PROTECTION_TIME = 300000;
    }

    /**
     * Holds the switch and expiry time for the in-process blacklist, an exemption list, and two
     * subsections: one for an external command-based blacklist and one for downloaded proxy lists.
     */
    @NewLine
    @Comment({
      @CommentValue("Configuration for blacklist"),
      @CommentValue,
      @CommentValue(
          "Allows you to block players when trying to establish a connection to the server at the very beginning of the connection")
    })
    public static class BLACKLIST {

      @Comment(
        @CommentValue("Should the proxy use ip blacklist?")
    )
      public boolean ENABLED = true;

      // In seconds, so the default keeps an address listed for one minute. The external load
      // commands take a %max_time% placeholder described as the same maximum blacklist time, and
      // ipset reads a set timeout in seconds.
      @NewLine
      @Comment(
        @CommentValue("How long will keep the blacklisted IP address in seconds.")
    )
      public int MAX_TIME = 60;

      // Entries are CIDR blocks. A /24 covers 256 addresses, so each default entry exempts a whole
      // last-octet range, not a single host.
      @NewLine
      @Comment(
        @CommentValue("What IP addresses should not be blacklisted?")
    )
      public IpAddresses NO_BLACKLIST = new IpAddresses(Arrays.asList("127.0.0.1/24", "172.18.0.1/24"));

      public EXTERNAL EXTERNAL = new EXTERNAL();

      // Each command list belongs to one blacklist event: load, add, remove, or clear all. The
      // placeholders listed for each list are the ones available to its commands.
      @NewLine
      @Comment(@CommentValue("Configuration for external blacklist"))
      public static class EXTERNAL {

        @Comment({
          @CommentValue("Should the proxy use an external blacklist?"),
          @CommentValue("If enabled, the proxy will execute commands on behalf of the user which can be used to block an IP address."),
          @CommentValue("This can be useful if you are using ipset."),
          @CommentValue("Be careful, if for some reason the proxy blocks your connection you will stop sending any kind of traffic including the whole system.")
        })
        public boolean ENABLED = false;

        /**
         * The default 1 lets at most one command run at a time.
         */
        @NewLine
        @Comment({
            @CommentValue("How many commands can be executed at the same time?"),
            @CommentValue("A large number can cause a huge load on the system.")
        })
        public int THREAD_POOL_SIZE = 1;

        /**
         * The order matters. The old iptables rule is deleted first because ipset will not destroy
         * a set that a rule still references. The set is then flushed, destroyed and recreated
         * with the timeout, and only then is the rule inserted again, since a rule can match only
         * an existing set.
         */
        @NewLine
        @Comment({
            @CommentValue("These commands are called when the blacklist has just been loaded."),
            @CommentValue("Usually this should be removing the old blacklist and creating a new one."),
            @CommentValue,
            @CommentValue("Placeholders:"),
            @CommentValue("%max_time% - maximum blacklist time")
        })
        @CollectionType(ArrayList.class)
        public List<String> ON_LOAD_EXECUTE = Arrays.asList(
            "iptables -D INPUT -p tcp -m set --match-set nullcordx_blacklist src -j DROP",
            "ipset flush nullcordx_blacklist",
            "ipset destroy nullcordx_blacklist",
            "ipset create nullcordx_blacklist hash:ip timeout %max_time%",
            "iptables -I INPUT -p tcp -m set --match-set nullcordx_blacklist src -j DROP"
        );

        /**
         * Adds to the set created by the load commands. Because that set has a timeout, ipset
         * expires each entry by itself once the timeout has passed.
         */
        @NewLine
        @Comment({
            @CommentValue("These commands are called when the proxy adds an IP address to the blacklist."),
            @CommentValue,
            @CommentValue("Placeholders:"),
            @CommentValue("%address% - blacklisted ip address")
        })
        @CollectionType(ArrayList.class)
        public List<String> ON_BLACKLIST_EXECUTE = Collections.singletonList(
            "ipset add nullcordx_blacklist %address%"
        );

        @NewLine
        @Comment({
            @CommentValue("These commands are called when the proxy removes an IP address from the blacklist."),
            @CommentValue,
            @CommentValue("Placeholders:"),
            @CommentValue("%address% - unblacklisted ip address")
        })
        @CollectionType(ArrayList.class)
        public List<String> ON_UNBLACKLIST_EXECUTE = Collections.singletonList(
            "ipset del nullcordx_blacklist %address%"
        );

        /**
         * Has no placeholders; flushing empties the set in one step but leaves the set and its
         * firewall rule in place.
         */
        @NewLine
        @Comment(
            @CommentValue("These commands are called when the proxy clears the entire blacklist (usually via the command).")
        )
        @CollectionType(ArrayList.class)
        public List<String> ON_UNBLACKLIST_ALL_EXECUTE = Collections.singletonList(
            "ipset flush nullcordx_blacklist"
        );
      }

      public PROXY_LIST PROXY_LIST = new PROXY_LIST();

      @NewLine
      @Comment(@CommentValue("Configuration for proxy list"))
      public static class PROXY_LIST {
        /**
         * Codes run from -1 to 3, and the default 1 applies the lists only while an attack of any
         * type is detected. Being a plain int, the type does not reject other numbers.
         */
        @Comment(
          {
            @CommentValue("Should the proxy download the proxy blacklist and then use it to block and in what cases should it be done?"),
            @CommentValue("-1 - Disabled"),
            @CommentValue("0 - Always"),
            @CommentValue("1 - Only when any type of attack is detected"),
            @CommentValue("2 - Just in a bot attack"),
            @CommentValue("3 - Just in a spam attack")
          })
        public int MODE = 1;

        @NewLine
        @Comment({
          // Defaults are https sources, and the comment also allows file URLs that read from the
          // local host. The three settings below set how often, how patiently and how many at once
          // these are fetched.
          @CommentValue("List of urls with known proxies."),
          @CommentValue("The web server should return an empty html page where there is only a list of addresses in the form of IP:PORT or just IP."),
          @CommentValue("You can use the file protocol to access files directly from the current host. Example: \"file:///home/proxy/nullcordx/proxylist.txt\"")
        })
        @CollectionType(ArrayList.class)
        public List<String> LIST =
            Arrays.asList("https://proxyvendor.example/sockets.txt",
                "https://raw.githubusercontent.com/example-user1/PROXY-List/master/socks4.txt",
                "https://raw.githubusercontent.com/example-user2/Proxy-List/master/socks4.txt",
                "https://raw.githubusercontent.com/example-user3/proxy-list/main/proxies/socks4.txt",
                "https://raw.githubusercontent.com/example-user4/proxy-list/main/online-proxies/txt/proxies-socks4.txt",
                "https://raw.githubusercontent.com/example-user5/proxy-list/main/proxies/socks4.txt",
                "https://raw.githubusercontent.com/example-user4/proxy-list/main/online-proxies/txt/proxies-socks4.txt",
                "https://tcpshield.com/blocklist.txt");

        /**
         * 6 * 60 * 60 = 21600 seconds, so the list is refreshed every six hours; 0 turns
         * refreshing off.
         */
        @NewLine
        @Comment(@CommentValue("How often in seconds to update the proxy list. 0 - to disable."))
        public int UPDATE_TIME = 6 * 60 * 60;

        /**
         * 10 * 1000 = 10000 milliseconds, which gives each URL connection ten seconds.
         */
        @NewLine
        @Comment(@CommentValue("How long to wait for a connection to a url to download a list in milliseconds?"))
        public int CONNECTION_TIMEOUT = 10 * 1000;

        /**
         * Allows up to eight downloads at once, matching the eight default URLs.
         */
        @NewLine
        @Comment(@CommentValue("How many concurrent connections to urls should be made at once?"))
        public int THREAD_POOL_SIZE = 8;
      }
    }

    /**
     * Holds per-connection protocol limits, plus a rule that decides which exceptions raised early
     * in a connection lead to blacklisting.
     */
    @NewLine
    @Comment(@CommentValue("Configuration for protocol verifications"))
    public static class ANTIEXPLOIT {
      public INITIAL_HANDLER_EXCEPTION_BLACKLIST INITIAL_HANDLER_EXCEPTION_BLACKLIST =
          new INITIAL_HANDLER_EXCEPTION_BLACKLIST();

      @Comment(@CommentValue("Configuration for exceptions"))
      public static class INITIAL_HANDLER_EXCEPTION_BLACKLIST {
        /**
         * Sets how EXCEPTION_LIST is read. When true, the listed exceptions are exempt from
         * blacklisting; when false, they are the ones that cause it. With the defaults, a netty
         * read timeout does not blacklist the player.
         */
        @Comment(
            {
                @CommentValue("Which list mode to use?"),
                @CommentValue("If enabled, the player will not be blacklisted when these exceptions occur."),
                @CommentValue("If disabled, the player will be blacklisted when these exceptions occur.")
            })
        public boolean WHITELIST = true;

        /**
         * Names must be binary class names, as Class.getName returns them, so a nested class is
         * written with a dollar sign, as in the second default.
         */
        @NewLine
        @Comment({
          @CommentValue("List of exceptions."),
          @CommentValue(
              "The list must contain the full name of the class. For example java.lang.IllegalStateException")
        })
        @CollectionType(ArrayList.class)
        public List<String> EXCEPTION_LIST =
            Arrays.asList(
                "io.netty.handler.timeout.ReadTimeoutException",
                "io.netty.channel.unix.Errors$NativeIoException");
      }

      @NewLine
      @Comment(@CommentValue("How big a packet can a client send?"))
      public int MAX_BYTES = 25780;

      @NewLine
      @Comment(@CommentValue("How many packets the player can send per second?"))
      public int MAX_PACKETS_PER_SECOND = 600;

      /**
       * 64 * 1024 = 65536 bytes per second summed over all of a player's packets. This byte cap is
       * separate from the 600-packet count limit above it.
       */
      @NewLine
      @Comment(@CommentValue("What is the maximum size of all sent packets per second?"))
      public int MAX_PACKET_BYTES_PER_SECOND = 64 * 1024;

      /**
       * 2 * 1024 * 1024 = 2097152 bytes, as the trailing note says.
       */
      @NewLine
      @Comment(
          @CommentValue(
              "What number of readable packets should be the limit? It is recommended to leave it in default"))
      public int MAX_READABLE_BYTES = 2 * 1024 * 1024; // 2 mb

      @NewLine
      @Comment(@CommentValue("What should be the maximum buffer length after the decoder result?"))
      public int MAX_BUFFER_DECODER_LENGTH = 10;

      /**
       * The default allows five chat messages and commands per second, and -1 turns the limit off.
       */
      @NewLine
      @Comment(
          @CommentValue(
              "How many chat messages and commands the player can send during these seconds? -1 - to disable."))
      public int MAX_CHAT_MESSAGES_PER_SECOND = 5;

      /**
       * The default 16 matches the usual maximum length of a player name.
       */
      @NewLine
      @Comment(
          @CommentValue(
              "What should be the maximum string for names on Login request"))
      public int MAX_PROTOCOL_LOGIN_NAME_LENGTH = 16;
    }

    @NewLine
    @Comment(@CommentValue("Configuration for timeout init connection"))
    public static class TIMEOUT_INIT_CONNECTION {
      @Comment({
        @CommentValue("Should the proxy change the timeout of incoming connections?"),
        @CommentValue(
            "Can help in situations where an attacker attacks with connections that do nothing for a long time."),
        @CommentValue(
            "This will not affect players who are already on the server and who have successfully connected to the server."),
        @CommentValue("-1 - Disabled"),
        @CommentValue("0 - Always"),
        @CommentValue("1 - Just in a spam attack")
      })
      public int MODE = 1;

      @NewLine
      @Comment({
        @CommentValue("What will be the timeout for incoming connections? In milliseconds."),
        @CommentValue(
            "Don't make it too low otherwise some players who are far away from the server won't be able to connect.")
      })
      public int TIMEOUT = 1000;
    }
  }

  @NewLine
  @Comment(@CommentValue("Configuration for geyser detection"))
  public static class GEYSER_DETECTION {

    @Comment({
      @CommentValue("List of IP addresses that belong to the geyser standalone server."),
      @CommentValue(
          "Used to define a connection as a geyser connection if floodgate was not installed on the proxy.")
    })
    public IpAddresses GEYSER_STANDALONE_IPS = new IpAddresses(Collections.emptyList());
  }

  @NewLine
  @Comment(@CommentValue("Configuration for BungeeCord modules"))
  public static class MODULES {

    public boolean ENABLE_ALERT = true;

    public boolean ENABLE_FIND = true;

    public boolean ENABLE_KICK = true;

    public boolean ENABLE_LIST = true;

    public boolean ENABLE_SEND = true;

    public boolean ENABLE_SERVER = true;

    public RECONNECT RECONNECT = new RECONNECT();

    @NewLine
    @Comment(@CommentValue("Configuration for reconnect module"))
    public static class RECONNECT {

      public boolean ENABLE = false;

      @NewLine
      @Comment({
        // A plain String, so the type itself does not limit it to JSON or YAML; the default is
        // YAML.
        @CommentValue("What data format to use for storage?"),
        @CommentValue("Available: JSON and YAML")
      })
      public String TYPE = "YAML";
    }
  }

  @NewLine
  @Comment(@CommentValue("Configuration for logs"))
  public static class LOGS {

    @Comment({
      @CommentValue("Should the proxy print logs about connection initialization and closing?"),
      @CommentValue("Often these are logs of switching between servers.")
    })
    public boolean PRINT_HANDLER_BOSS_ACTIVE_INACTIVE = true;

    @NewLine
    @Comment(@CommentValue("Should the proxy log handler boss exceptions? This is good to keep disabled if is not for debug"))
    public boolean PRINT_HANDLER_BOSS_EXCEPTIONS = false;

    @NewLine
    @Comment(@CommentValue("Should the proxy log ping exceptions from ping handler?"))
    public boolean PRINT_PING_HANDLER_EXCEPTIONS = false;

    @NewLine
    @Comment(@CommentValue("Should the proxy log server connecting exception?"))
    public boolean PRINT_SERVER_CONNECTING_EXCEPTIONS = false;

    @NewLine
    @Comment({
      @CommentValue(
          "Should the proxy show full stacktraces when they are usually shortened or not shown?"),
      @CommentValue("Warning! This will give a lot of technical information and can decrease performance on attack!")
    })
    public boolean PRINT_FULL_STACKTRACES = false;

    @NewLine
    @Comment(@CommentValue("Enables debug mode which shows some technical messages from NullCordX"))
    public boolean PRINT_NULLCORDX_DEBUG = false;

    @NewLine
    @Comment(
        @CommentValue(
            "Should the proxy set the debug level to the logger? This will give a huge amount of logs, including logs from netty and from some libraries"))
    public boolean SET_DEBUG_LEVEL = false;

    /**
     * Its comment limits it to the settings declared above it in this section, which does not
     * include the ANTIBOT subsection that follows.
     */
    @NewLine
    @Comment({
      @CommentValue("If enabled, the proxy will turn off all of the above settings when an attack is detected."),
      @CommentValue("When the attack is over, the proxy will turn on all the values above."),
      @CommentValue("Can be useful for debugging in a situation where you are constantly under attack.")
    })
    public boolean ALWAYS_ENABLED_UNTIL_SPAM_ATTACK = false;

    public ANTIBOT ANTIBOT = new ANTIBOT();

    @NewLine
    @Comment(@CommentValue("Configuration for antibot logs"))
    public static class ANTIBOT {
      @Comment(
          @CommentValue("Should the proxy log into console the antibot messages?"))
      public boolean ENABLED = true;

      @NewLine
      @Comment(
          @CommentValue("Should the proxy hide antibot messages if a bot attack is detected?"))
      public boolean HIDE_ON_BOT_ATTACK = true;

      @NewLine
      @Comment(
          @CommentValue("Should the proxy hide antibot messages if a spam attack is detected?"))
      public boolean HIDE_ON_SPAM_ATTACK = true;
    }
  }

  @NewLine
  @Comment(@CommentValue("Configuration for dynamic dns"))
  public static class DYNAMIC_DNS {

    @Comment({
      @CommentValue(
          "Should the proxy from time to time check the relevance of the IP address by extracting it from the dns server?"),
      @CommentValue(
          "This function is usually useful if a domain is used as the IP address of the server.")
    })
    public boolean ENABLED = false;

    /**
     * 60 * 1000 = 60000 milliseconds, so the check runs once a minute while ENABLED is true.
     */
    @NewLine
    @Comment(@CommentValue("How often to check dns? In milliseconds"))
    public int CHECK_COOLDOWN = 60 * 1000;
  }

  @NewLine
  @Comment(@CommentValue("Configuration for language"))
  public static class LANGUAGE {

    @Comment(
        {
            @CommentValue("What language to use by default?"),
            @CommentValue("The specified language will be used in cases where it is not possible to determine the client's language."),
            @CommentValue("The language name must be according to the language code: http://www.lingoes.net/en/translator/langcode.htm"),
            @CommentValue("Default supported languages: en_us, es_es, ru_ru")
        })
    public String DEFAULT_TRANSLATION = "en_us";

    @NewLine
    @Comment(
        {
            @CommentValue("Should the proxy use translation based on client settings?"),
            @CommentValue("If enabled, the proxy will try to send translation messages to the player according to their settings in the client."),
            @CommentValue("If a translation is not available, the default translation will be used."),
            @CommentValue("If disabled, the proxy will always use the default translation.")
        })
    public boolean DEPEND_ON_CLIENT_SETTINGS = true;
  }
}
