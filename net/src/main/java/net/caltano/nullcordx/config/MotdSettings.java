/*
 * Holds the MOTD cache settings, bound to the relative path NullCordX/motd.yml through the
 * SafeYamlSerializable base, with one shared instance kept in IMP. Nested public static classes
 * form the YAML tree. MOTD holds the cache mode, timing and favicon flags, and contains the
 * PING_ATTACK_DETECTION and CUSTOM nodes. Each public field initializer is that setting's default,
 * and each @Comment annotation holds the text written beside its node. The static CONFIG maps
 * MACRO_CASE field names to kebab-case node names and registers the serializer for
 * ReadyComponentMessage values.
 */
package net.caltano.nullcordx.config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

public class MotdSettings extends SafeYamlSerializable {

    /**
     * Static initializers run in textual order, so CONFIG must stay above IMP. If it moved below,
     * it would still be null when IMP's constructor passes it to super. The builder indents
     * comment values by one and turns a field such as MAX_CACHE_TIME into the node max-cache-time.
     */
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
        .setCommentValueIndent(1)
        .setFieldNameStyle(NameStyle.MACRO_CASE)
        .setNodeNameStyle(NameStyle.KEBAB_CASE)
        .registerSerializer(new ReadyComponentMessageSerializer())
        .build();

    /**
     * Single shared instance, built during class initialization with the CONFIG above.
     */
    @Transient
    public static final MotdSettings IMP = new MotdSettings();

    public MotdSettings() {
        // Instance field initializers such as MOTD run only after this super call returns. Any
        // value the base constructor wrote into these fields would be reset to the defaults.
        super(Paths.get("NullCordX/motd.yml"), CONFIG);
    }

    /**
     * Root node of the file, created eagerly so a new instance already carries a full default
     * tree.
     */
    public MOTD MOTD = new MOTD();

    @Comment({
        @CommentValue("Motd cache configuration")
    })
    public static class MOTD {

        // The default 1 selects the 'custom' section. Only -1 to 2 are described, and nothing in
        // this class rejects other int values.
        @Comment({
            @CommentValue("What type of cache use?"),
            @CommentValue("-1 - None"),
            @CommentValue("0 - Cache motd returned by plugins or BungeeCord (Recommended if you have a custom motd plugin)"),
            @CommentValue("1 - Use full caching configured in 'custom' section (It also ignores ping_passthrough)"),
            @CommentValue("2 - Use full caching by plugins (Combines mode 1 and 0. The proxy will call ProxyPingEvent itself and store the result globally for some time."),
            @CommentValue("The source motd is always taken from the first listener in the BungeeCord configuration, not from 'custom' section)")
        })
        public int MODE = 1;

        // The default -1 is the sentinel described below, not a real protocol number.
        @NewLine
        @Comment({
            @CommentValue("What game protocol should be in motd?"),
            @CommentValue("-1 - the game protocol of all available versions of the game is used.")
        })
        public int PROTOCOL_VERSION = -1;

        // An int of milliseconds: the default 5000 is 5 seconds, and the type caps the value at
        // 2147483647, about 24.8 days.
        @NewLine
        @Comment({
            @CommentValue("How long to cache motd or update online counter in milliseconds?")
        })
        public int MAX_CACHE_TIME = 5000;

        @NewLine
        @Comment({
            @CommentValue("Should favicon be hidden when a ping attack is detected?"),
            @CommentValue("Helps to save traffic, because the StatusRequest packet is never compressed, which means it can weigh at least 8 kilobytes.")
        })
        public boolean HIDE_FAVICON_ON_ATTACK = true;

        @NewLine
        @Comment({
            @CommentValue("Close the connection if the client tries to calculate a ping to the server after successfully sending motd during the attack.")
        })
        public boolean CLOSE_IF_TRY_CALCULATE_PING_ON_ATTACK = true;

        // Nested node written as ping-attack-detection and created eagerly, like its siblings.
        public PING_ATTACK_DETECTION PING_ATTACK_DETECTION = new PING_ATTACK_DETECTION();

        @NewLine
        @Comment({
            @CommentValue("Configuration for ping attack detection")
        })
        public static class PING_ATTACK_DETECTION {

            // Read together with PING_THRESHOLD_TIME. With the defaults, more than 500 pings
            // within 60000 ms turns attack mode on.
            @Comment({
                @CommentValue("This function turns on the attack mode if more than this value is pinged in a certain time."),
                @CommentValue("This depends on your server, more traffic = more threshold limit.")
            })
            public int PING_THRESHOLD = 500;

            @NewLine
            @Comment({
                @CommentValue("How long should it take before checking if the server is under attack in order to reset the ping counter or continue to consider the server under attack. In milliseconds 1 sec = 1000")
            })
            public int PING_THRESHOLD_TIME = 60000;

            // The default 300000 ms equals 5 minutes of protection.
            @NewLine
            @Comment({
                @CommentValue("How long is the protection active? In milliseconds 1 sec = 1000")
            })
            public int PING_PROTECTION_TIME = 300000;

        }

        // Holds the values that the MODE comment ties to mode 1.
        public CUSTOM CUSTOM = new CUSTOM();

        @NewLine
        @Comment({
            @CommentValue("Configuration for custom motd."),
            @CommentValue("The default format is MiniMessages, which allows RGB colors and gradients."),
            @CommentValue("For more information: https://docs.advntr.dev/minimessage/index.html"),
            @CommentValue("To create a new line use the placeholder {NL}")
        })
        public static class CUSTOM {

            // The text block's closing delimiter sits on its own line, so the literal ends with a
            // newline. trim() strips it, leaving a single line where the {NL} placeholder marks
            // the break instead.
            @Comment({
                @CommentValue("Standard motd message."),
                @CommentValue,
                @CommentValue("Available placeholders:"),
                @CommentValue("{PLAYER_ONLINE} - Current online players."),
                @CommentValue("{PLAYER_ONLINE_MAX} - Max online players. Can be variable if dynamic-max-player-count is enabled")
            })
            public ReadyComponentMessage MOTD = new ReadyComponentMessage("""
                <blue><bold>Null<aqua><bold>Cord<white><bold>X<reset>{NL}<aqua>YourNetwork motd.
                """.trim());

            @NewLine
            @Comment({
                @CommentValue("Maximum number of players")
            })
            public int MAX_PLAYERS = 20;

            // By the rule below, a value of 1 with 10 players online shows a maximum of 11. The
            // value -1 leaves MAX_PLAYERS in effect.
            @NewLine
            @Comment({
                @CommentValue("Should the maximum number of players be equal to the current online?"),
                @CommentValue("A number greater than zero will be added to the counter, making it look like the player has the last chance to connect to the server. -1 - to disable.")
            })
            public int DYNAMIC_MAX_PLAYERS_COUNT = -1;

            // The default is a bare file name, not a path under the NullCordX directory used for
            // this config.
            @NewLine
            @Comment({
                @CommentValue("The path to the favicon. Disabled if empty.")
            })
            public String FAVICON_PATH = "server-icon.png";

            // The default 0.0 is the strongest compression on the 0.0 to 1.0 scale. -1 is a
            // sentinel outside that range.
            @NewLine
            @Comment({
                @CommentValue("How hard to compress the favicon? The closer the value is to zero, the stronger the compression."),
                @CommentValue("Fractional values from 0.0 to 1.0 are allowed. -1 - to disable.")
            })
            public double FAVICON_COMPRESSION_LEVEL = 0.0D;

            @NewLine
            @Comment({
                @CommentValue("The name of the server that is displayed if the player tries to ping a server with an old or too new version of the game."),
                @CommentValue,
                @CommentValue("Available placeholders:"),
                @CommentValue("{PLAYER_ONLINE} - Current online players."),
                @CommentValue("{PLAYER_ONLINE_MAX} - Max online players. Can be variable if dynamic-max-player-count is enabled")
            })
            public ReadyComponentMessage NAME = new ReadyComponentMessage("<blue><bold>Null<aqua><bold>Cord<white><bold>X<reset>");

            // Arrays.asList makes the default list fixed-size, so calling add or remove on it
            // throws UnsupportedOperationException. @CollectionType names ArrayList as this
            // field's collection type.
            @NewLine
            @Comment({
                @CommentValue("What to display when hovering over online numbers? Disabled if empty."),
                @CommentValue,
                @CommentValue("Available placeholders:"),
                @CommentValue("{PLAYER_ONLINE} - Current online players."),
                @CommentValue("{PLAYER_ONLINE_MAX} - Max online players. Can be variable if dynamic-max-player-count is enabled")
            })
            @CollectionType(ArrayList.class)
            public List<ReadyComponentMessage> PLAYER_INFO = Arrays.asList(
                new ReadyComponentMessage("<blue><bold>Null<aqua><bold>Cord<white><bold>X<reset>"),
                new ReadyComponentMessage("<aqua>YourNetwork player info"),
                new ReadyComponentMessage("<white>Online: <dark_aqua>{PLAYER_ONLINE}<dark_gray>/<aqua>{PLAYER_ONLINE_MAX}")
            );

        }

    }

    /**
     * Top-level numeric version, written after the MOTD node.
     */
    public long CONFIG_VERSION = 1L;

}
