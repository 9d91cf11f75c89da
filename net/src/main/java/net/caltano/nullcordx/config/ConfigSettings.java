/*
 * Declares the proxy's main YAML settings as a tree of public fields with default values: each
 * non-transient field becomes a key, and each nested static class held in a field becomes a
 * section. The serializer annotations supply the explanatory text, blank lines and list types for
 * the written file, while @Transient keeps the static constants out of it. One shared instance,
 * IMP, is built when the class loads and hands its file path and serializer options to
 * SafeYamlSerializable. Settings are reached as plain field chains from IMP, for example
 * IMP.PROTECTION.BLACKLIST.ENABLED, and every one of them is public and mutable.
 */
package net.caltano.nullcordx.config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import net.caltano.nullcordx.config.serializers.IpAddressesSerializer;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

public class ConfigSettings extends SafeYamlSerializable {

    /**
     * Serializer options shared by every instance. Fields are declared in macro case and written
     * as kebab-case nodes, so DEFAULT_TRANSLATION appears in the file as default-translation.
     * Renaming a field therefore renames its key in files that already exist. The indent value
     * sets how far the comment text is indented.
     */
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
            .setCommentValueIndent(1)
            .setFieldNameStyle(NameStyle.MACRO_CASE)
            .setNodeNameStyle(NameStyle.KEBAB_CASE)
            .registerSerializer(new ReadyComponentMessageSerializer())
            .registerSerializer(new IpAddressesSerializer())
            .build();

    /**
     * Must stay below CONFIG. Static initialisers run from top to bottom, and this constructor
     * call passes CONFIG to super, so if IMP were declared first it would receive null.
     */
    @Transient
    public static final ConfigSettings IMP = new ConfigSettings();

    /**
     * Chat prefix in legacy section-sign colour codes: §9 blue, §b aqua, §f white, each followed
     * by §l for bold.
     */
    @Transient
    public static final String PREFIX = "§9§lNull§b§lCord§f§lX";

    /**
     * The same prefix written as angle-bracket tags. The closing reset tag stops the white bold
     * style from carrying over to any text appended after it.
     */
    @Transient
    public static final String PREFIX_MODERN = "<blue><bold>Null<aqua><bold>Cord<white><bold>X<reset>";

    /**
     * The path is relative, so it resolves against the process working directory rather than the
     * location of the jar. Each new instance starts with the initialiser defaults below; IMP is
     * the single shared instance.
     */
    public ConfigSettings() {
        super(Paths.get("NullCordX/config.yml"), CONFIG);
    }

    @Comment({
            @CommentValue("For running the proxy, a license is needed (Provided on website)"),
            @CommentValue,
            @CommentValue("If you want to report issues, report them on the official discord: https://support.example")
    })

    public String YOUR_LICENSE = "YOUR-LICENSE";

    /**
     * The field has the same name as its nested class. Java keeps types and fields in separate
     * namespaces, so LANGUAGE in an expression means this field and LANGUAGE as a type means the
     * class. Every section below follows this pattern.
     */
    public LANGUAGE LANGUAGE = new LANGUAGE();

    @NewLine
    @Comment(@CommentValue("Configuration for language"))
    public static class LANGUAGE {
        @Comment({
                @CommentValue("What language to use by default?"),
                @CommentValue("The specified language will be used in cases where it is not possible to determine the client's language."),
                @CommentValue("The language name must be according to the language code: http://www.lingoes.net/en/translator/langcode.htm"),
                @CommentValue("Default supported languages: en_us, es_es, ru_ru")
        })
        public String DEFAULT_TRANSLATION = "en_us";

        @NewLine
        @Comment({
                @CommentValue("Should the proxy use translation based on client settings?"),
                @CommentValue("If enabled, the proxy will try to send translation messages to the player according to their settings in the client."),
                @CommentValue("If a translation is not available, the default translation will be used."),
                @CommentValue("If disabled, the proxy will always use the default translation.")
        })

        public boolean DEPEND_ON_CLIENT_SETTINGS = true;
    }

    /**
     * Groups the throughput toggles, plus the compression and TCP Fast Open subsections, under one
     * section.
     */
    public PERFORMANCE PERFORMANCE = new PERFORMANCE();

    @NewLine
    @Comment(@CommentValue("You can improve the performance of the proxy by touching these aspects"))
    public static class PERFORMANCE {

        /**
         * This toggle defaults to true, while the next three event toggles default to false. Out
         * of the box, this event is the only one of the four that is suppressed.
         */
        @Comment({
                @CommentValue("Disable calling the ConnectionInitEvent added by Waterfall."),
                @CommentValue("In large attacks, this event can potentially affect the performance of the proxy."),
                @CommentValue("You must turn this setting off if you have a plugin that depends on this event.")
        })

        public boolean DISABLE_CONNECTION_INIT_EVENT = true;

        @NewLine
        @Comment({
                @CommentValue("Disable calling the ClientConnectionEvent event. Can increase performance on large attacks."),
                @CommentValue("You must turn this setting off if you have a plugin that depends on this event.")
        })

        public boolean DISABLE_CLIENT_CONNECTION_EVENT = false;

        @NewLine
        @Comment({
                @CommentValue("Disable calling the PlayerHandshakeEvent event. Can increase performance on large attacks."),
                @CommentValue("You must turn this setting off if you have a plugin that depends on this event.")
        })

        public boolean DISABLE_PLAYER_HANDSHAKE_EVENT = false;

        @NewLine
        @Comment(@CommentValue("Disable calling the UserFailedCheckEvent event. May slightly improve performance during large bot attacks."))
        public boolean DISABLE_USER_FAILED_CHECK_EVENT = false;

        public COMPRESSION COMPRESSION = new COMPRESSION();

        /**
         * This flag and the pooled-allocator flag below both apply to cached packets and are set
         * independently. With direct memory on and pooling on, cached packets live in pooled
         * off-heap buffers.
         */
        @NewLine
        @Comment({
                @CommentValue("If enabled, the proxy will write cached packets such as captchas to direct memory."),
                @CommentValue("This can improve performance during bot attacks, however this memory is allocated outside the heap memory which means it will ignore the xms and xmx settings."),
                @CommentValue("If disabled, packets will always be cached in heap memory.")
        })
        public boolean CACHE_PACKETS_IN_DIRECT_MEMORY = true;

        @NewLine
        @Comment({
                @CommentValue("Should the proxy use PooledByteBufAllocator for cached packets?"),
                @CommentValue("Using a pool can increase the speed of generating cached packets, but it also increases memory consumption."),
                @CommentValue("Disable this option if cached packets take up a lot of memory.")
        })

        public boolean USE_POOLED_BYTE_BUF_ALLOCATOR_FOR_CACHED_PACKETS = true;

        @NewLine
        @Comment({
                @CommentValue("Should the proxy cache the decoder and encoder?"),
                @CommentValue("If there are plugins that change the decoder and encoder, you must disable this.")
        })

        public boolean CACHE_DECODER_AND_ENCODER_HANDLERS = true;

        @NewLine
        @Comment({
                @CommentValue("Should the proxy slice the buffer instead of copying them?"),
                @CommentValue("May slightly increase performance when decoding large packets."),
                @CommentValue("Please note that this function only works if entity rewriting is disabled in the waterfall.yml config."),
                @CommentValue("If there is a plugin that modifies the buffer, you should disable this option.")
        })

        public boolean SLICE_INSTEAD_OF_COPY = true;

        @NewLine
        @Comment(@CommentValue("Should the proxy enable the new ConsolidationFlush of netty?"))
        public boolean CONSOLIDATE_FLUSHES = true;

        @NewLine
        @Comment(@CommentValue("Configuration for tcp fast open"))
        public TCP_FAST_OPEN TCP_FAST_OPEN = new TCP_FAST_OPEN();

        /**
         * Network traffic and cached packets each get their own TYPE and LEVEL pair, so one side
         * can favour decompression speed and the other compression speed without either affecting
         * the other.
         */
        @NewLine
        @Comment({
                @CommentValue("What compression types and levels to use?"),
                @CommentValue,
                @CommentValue("All available compression types:"),
                @CommentValue("java - Standard zlib compression used by Java. Good compression and decompression speed."),
                @CommentValue("zlib - Native use of zlib. Almost the same compression speed as java, but slightly faster decompression speed. Works only on Linux systems."),
                @CommentValue("libdeflate - Slightly faster compression speed compared to java, with very fast decompression speed being 8-10 times faster. Works only on Linux systems."),
                @CommentValue("igzip - Much faster compression speed compared to libdeflate, but decompression speed is 5-7 times faster compared to java. Works only on Linux systems."),
                @CommentValue,
                @CommentValue("Compression level:"),
                @CommentValue("The closer the value is to 9, the stronger the compression will occur."),
                @CommentValue("The packets will be smaller in size, but this will result in a high CPU load, and vice versa, the closer the number is to 1, the weaker the compression and the higher the performance."),
        })

        public static class COMPRESSION {

            @Comment(@CommentValue("What compression type and level to use to decode and encode packets on the network?"))
            public NETWORK NETWORK = new NETWORK();

            @Comment(@CommentValue("What compression type and level to use to compress and decompress cached packets?"))
            public CACHED_PACKET CACHED_PACKET = new CACHED_PACKET();

            // Defaults to libdeflate at level 6, the middle of the 1 to 9 range described above.
            // TYPE is a free string, so a misspelt name is not caught by this class.
            public static class NETWORK {
                public String TYPE = "libdeflate";
                public int LEVEL = 6;
            }

            // Defaults to igzip at level 6. It is independent of NETWORK, so changing one pair
            // leaves the other unchanged.
            public static class CACHED_PACKET {
                public String TYPE = "igzip";
                public int LEVEL = 6;
            }
        }

        /**
         * Covers both directions. LISTENER handles inbound client connections and is off by
         * default, while DOWNSTREAM_ENABLED handles connections opened to backend servers and is
         * on by default.
         */
        public static class TCP_FAST_OPEN {

            public LISTENER LISTENER = new LISTENER();

            @NewLine
            @Comment(@CommentValue("Should the proxy support TFO when opening a connection to the backend server?"))
            public boolean DOWNSTREAM_ENABLED = true;

            /**
             * MAX_CONNECTIONS is a queue length for connections not yet accepted, not a cap on the
             * number of players. With the default of 3, at most three Fast Open connections wait
             * at once.
             */
            @Comment(@CommentValue("Configuration for incoming connections"))
            public static class LISTENER {

                @Comment(@CommentValue("Should the proxy support TFO when listening incoming connection?"))
                public boolean ENABLED = false;

                @NewLine
                @Comment(@CommentValue("How many maximum number of outstanding (waiting to be accepted) TFO connections should be?"))
                public int MAX_CONNECTIONS = 3;
            }
        }
    }

    public PROTECTION PROTECTION = new PROTECTION();

    @NewLine
    @Comment(@CommentValue("General protection settings"))
    public static class PROTECTION {

        public SPAM_ATTACK_DETECTION SPAM_ATTACK_DETECTION = new SPAM_ATTACK_DETECTION();
        public BLACKLIST BLACKLIST = new BLACKLIST();
        public ANTIEXPLOIT ANTIEXPLOIT = new ANTIEXPLOIT();
        public TIMEOUT_INIT_CONNECTION TIMEOUT_INIT_CONNECTION = new TIMEOUT_INIT_CONNECTION();

        /**
         * The three values work together. With the defaults, more than 500 connections inside a
         * 60,000 ms window (60 s) switch attack mode on, and it then lasts 300,000 ms (5 minutes).
         * The threshold should rise with normal traffic so that busy periods do not trip it.
         */
        @Comment(@CommentValue("Configuration for spam attack detection"))
        public static class SPAM_ATTACK_DETECTION {

            @Comment({
                    @CommentValue("This function turns on the attack mode if more than this value is connected in a certain time."),
                    @CommentValue("This depends on your server traffic, you must increase it while players amount."),
            })
            public int SPAM_THRESHOLD = 500;

            /**
             * Both timings in this section are int milliseconds, so the largest value that can be
             * stored is 2,147,483,647 ms, about 24.8 days. Note that BLACKLIST.MAX_TIME uses
             * seconds instead.
             */
            @NewLine
            @Comment(@CommentValue("How long should it take before checking if the server is under attack in order to reset the spam counter or continue to consider the server under attack. In milliseconds 1 sec = 1000"))
            public int SPAM_THRESHOLD_TIME = 60_000;

            @NewLine
            @Comment(@CommentValue("How long is the protection active? In milliseconds 1 sec = 1000"))
            public int SPAM_PROTECTION_TIME = 300_000;
        }

        @NewLine
        @Comment({
                @CommentValue("Configuration for blacklist"),
                @CommentValue,
                @CommentValue("Allows you to block players when trying to establish a connection to the server at the very beginning of the connection"),
        })

        public static class BLACKLIST {

            @Comment(@CommentValue("Should the proxy use ip blacklist?"))
            public boolean ENABLED = true;

            // Given in seconds, unlike the millisecond timings in SPAM_ATTACK_DETECTION. The
            // default of 60 keeps an address listed for one minute.
            @NewLine
            @Comment(@CommentValue("How long will keep the blacklisted IP address in seconds."))
            public int MAX_TIME = 60;

            @NewLine
            @Comment(@CommentValue("What IP addresses should not be blacklisted?"))
            public IpAddresses NO_BLACKLIST = new IpAddresses(Arrays.asList("127.0.0.1/24", "172.18.0.1/24"));

            public EXTERNAL EXTERNAL = new EXTERNAL();
            public PROXY_LIST PROXY_LIST = new PROXY_LIST();

            // When enabled, these lists are run as system commands. With THREAD_POOL_SIZE at 1, no
            // more than one command runs at any moment.
            @NewLine
            @Comment(@CommentValue("Configuration for external blacklist"))
            public static class EXTERNAL {

                @Comment({
                        @CommentValue("Should the proxy use an external blacklist?"),
                        @CommentValue("If enabled, the proxy will execute commands on behalf of the user which can be used to block an IP address."),
                        @CommentValue("This can be useful if you are using ipset."),
                        @CommentValue("Be careful, if for some reason the proxy blocks your connection you will stop sending any kind of traffic including the whole system."),
                })
                public boolean ENABLED = false;

                @NewLine
                @Comment({
                        @CommentValue("How many commands can be executed at the same time?"),
                        @CommentValue("A large number can cause a huge load on the system."),
                })
                public int THREAD_POOL_SIZE = 1;

                @NewLine
                @Comment({
                        @CommentValue("These commands are called when the blacklist has just been loaded."),
                        @CommentValue("Usually this should be removing the old blacklist and creating a new one."),
                        @CommentValue,
                        @CommentValue("Placeholders:"),
                        @CommentValue("%max_time% - maximum blacklist time"),
                })
                @CollectionType(ArrayList.class)

                public List<String> ON_LOAD_EXECUTE = Arrays.asList(
                        "iptables -D INPUT -p tcp -m set --match-set nullcordx_blacklist src DROP",
                        "ipset flush nullcordx_blacklist",
                        "ipset destroy nullcordx_blacklist",
                        "ipset create nullcordx_blacklist hash:ip timeout %max_time%",
                        "iptables -I INPUT -p tcp -m set --match-set nullcordx_blacklist src -j DROP"
                );

                /**
                 * Uses the same set name as ON_LOAD_EXECUTE. If the set is renamed, every command
                 * list in this section must be changed together, or adds and removals will target
                 * a set that was never created.
                 */
                @NewLine
                @Comment({
                        @CommentValue("These commands are called when the proxy adds an IP address to the blacklist."),
                        @CommentValue,
                        @CommentValue("Placeholders:"),
                        @CommentValue("%address% - blacklisted ip address"),
                })
                @CollectionType(ArrayList.class)

                public List<String> ON_BLACKLIST_EXECUTE = Collections.singletonList(
                        "ipset add nullcordx_blacklist %address%"
                );

                /**
                 * Mirrors ON_BLACKLIST_EXECUTE with del instead of add. The %address% value is
                 * substituted into each command as text.
                 */
                @NewLine
                @Comment({
                        @CommentValue("These commands are called when the proxy removes an IP address from the blacklist."),
                        @CommentValue,
                        @CommentValue("Placeholders:"),
                        @CommentValue("%address% - unblacklisted ip address"),
                })
                @CollectionType(ArrayList.class)

                public List<String> ON_UNBLACKLIST_EXECUTE = Collections.singletonList(
                        "ipset del nullcordx_blacklist %address%"
                );

                /**
                 * Unlike ON_LOAD_EXECUTE, this only flushes the set's entries and leaves the set
                 * and its DROP rule in place.
                 */
                @NewLine
                @Comment(@CommentValue("These commands are called when the proxy clears the entire blacklist (usually via the command)."))
                @CollectionType(ArrayList.class)

                public List<String> ON_UNBLACKLIST_ALL_EXECUTE = Collections.singletonList(
                        "ipset flush nullcordx_blacklist"
                );
            }

            // Lombok generates equals and hashCode over all of this class's fields, so two
            // instances compare equal only when every proxy-list setting matches.
            @NewLine
            @Comment(@CommentValue("Configuration for proxy list"))
            @EqualsAndHashCode
            public static class PROXY_LIST {
                /**
                 * The default of 1 downloads and applies the list only while an attack of some
                 * kind is detected. The value -1 turns the list off entirely.
                 */
                @Comment({
                        @CommentValue("Should the proxy download the proxy blacklist and then use it to block and in what cases should it be done?"),
                        @CommentValue("-1 - Disabled"),
                        @CommentValue("0 - Always"),
                        @CommentValue("1 - Only when any type of attack is detected"),
                        @CommentValue("2 - Just in a bot attack"),
                        @CommentValue("3 - Just in a spam attack"),
                })
                public int MODE = 1;

                @NewLine
                @Comment(@CommentValue("Should we use the database from examplecorp?"))
                public boolean USE_CALTANO_DATABASE = true;

                @NewLine
                @Comment({
                        @CommentValue("List of urls with known proxies."),
                        @CommentValue("The web server should return an empty html page where there is only a list of addresses in the form of IP:PORT or just IP."),
                        @CommentValue("You can use the file protocol to access files directly from the current host. Example: \"file:///home/proxy/nullcordx/proxylist.txt\""),
                })
                @CollectionType(ArrayList.class)
                public List<String> LIST = Collections.singletonList("https://tcpshield.com/blocklist.txt");

                /**
                 * Both values are in seconds. The cache lasts 43,200 s (12 hours) and updates run
                 * every 21,600 s (6 hours), so a cached list outlives two update intervals. An
                 * UPDATE_TIME of 0 turns periodic updates off.
                 */
                @NewLine
                @Comment(@CommentValue("How long to keep the proxy list cache in seconds?"))
                public int MAX_CACHE_TIME = 43200;

                @NewLine
                @Comment(@CommentValue("How often in seconds to update the proxy list. 0 - to disable."))
                public int UPDATE_TIME = 21600;

                /**
                 * Given in milliseconds, unlike the second-based values above. The default of
                 * 10,000 ms is 10 seconds per connection attempt.
                 */
                @NewLine
                @Comment(@CommentValue("How long to wait for a connection to a url to download a list in milliseconds?"))
                public int CONNECTION_TIMEOUT = 10000;

                /**
                 * Separate from EXTERNAL.THREAD_POOL_SIZE despite the shared name. It limits only
                 * how many URL downloads run at once, eight by default.
                 */
                @NewLine
                @Comment(@CommentValue("How many concurrent connections to urls should be made at once?"))
                public int THREAD_POOL_SIZE = 8;
            }
        }

        /**
         * Most limits here are byte or count thresholds. MAX_PACKET_BYTES_PER_SECOND is 65,536
         * bytes (64 KiB), and MAX_READABLE_BYTES is 2,097,152 bytes (2 MiB).
         */
        @NewLine
        @Comment(@CommentValue("Configuration for protocol verifications"))
        public static class ANTIEXPLOIT {

            public INITIAL_HANDLER_EXCEPTION_BLACKLIST INITIAL_HANDLER_EXCEPTION_BLACKLIST = new INITIAL_HANDLER_EXCEPTION_BLACKLIST();

            @NewLine
            @Comment(@CommentValue("How big a packet can a client send?"))
            public int MAX_BYTES = 25780;

            @NewLine
            @Comment(@CommentValue("How many packets the player can send per second?"))
            public int MAX_PACKETS_PER_SECOND = 600;

            @NewLine
            @Comment(@CommentValue("What is the maximum size of all sent packets per second?"))
            public int MAX_PACKET_BYTES_PER_SECOND = 65536;

            @NewLine
            @Comment(@CommentValue("What number of readable packets should be the limit? It is recommended to leave it in default"))
            public int MAX_READABLE_BYTES = 2097152;

            @NewLine
            @Comment(@CommentValue("What should be the maximum buffer length after the decoder result?"))
            public int MAX_BUFFER_DECODER_LENGTH = 10;

            /**
             * The value -1 disables the chat and command rate check. The default of 5 allows five
             * chat messages or commands per second.
             */
            @NewLine
            @Comment(@CommentValue("How many chat messages and commands the player can send during these seconds? -1 - to disable."))
            public int MAX_CHAT_MESSAGES_PER_SECOND = 5;

            /**
             * The default of 16 matches the 16-character limit on Minecraft usernames, so a longer
             * name in a login request exceeds the limit.
             */
            @NewLine
            @Comment(@CommentValue("What should be the maximum string for names on Login request"))
            public int MAX_PROTOCOL_LOGIN_NAME_LENGTH = 16;

            @NewLine
            @Comment(@CommentValue("What should be the maximum string length for TabCompleteRequest?"))
            public int MAX_TAB_COMPLETE_REQUEST_LENGTH = 256;

            /**
             * WHITELIST flips the meaning of EXCEPTION_LIST. When true, the listed exceptions
             * spare the player from the blacklist; when false, only the listed exceptions send
             * them there.
             */
            @Comment(@CommentValue("Configuration for exceptions"))

            public static class INITIAL_HANDLER_EXCEPTION_BLACKLIST {

                @Comment({
                        @CommentValue("Which list mode to use?"),
                        @CommentValue("If enabled, the player will not be blacklisted when these exceptions occur."),
                        @CommentValue("If disabled, the player will be blacklisted when these exceptions occur.")
                })

                public boolean WHITELIST = true;

                /**
                 * Names must be binary class names as returned by Class.getName, so a nested class
                 * is written with a dollar sign, as in Errors$NativeIoException, not with a dot.
                 */
                @NewLine
                @Comment({
                        @CommentValue("List of exceptions."),
                        @CommentValue("The list must contain the full name of the class. For example java.lang.IllegalStateException")
                })
                @CollectionType(ArrayList.class)
                public List<String> EXCEPTION_LIST = Arrays.asList(
                        "io.netty.handler.timeout.ReadTimeoutException",
                        "io.netty.channel.unix.Errors$NativeIoException"
                );
            }
        }

        /**
         * TIMEOUT has no effect when MODE is -1. With the default MODE of 1, the 1000 ms (one
         * second) timeout applies only while a spam attack is active.
         */
        @NewLine
        @Comment(@CommentValue("Configuration for timeout init connection"))
        public static class TIMEOUT_INIT_CONNECTION {

            @Comment({
                    @CommentValue("Should the proxy change the timeout of incoming connections?"),
                    @CommentValue("Can help in situations where an attacker attacks with connections that do nothing for a long time."),
                    @CommentValue("This will not affect players who are already on the server and who have successfully connected to the server."),
                    @CommentValue("-1 - Disabled"),
                    @CommentValue("0 - Always"),
                    @CommentValue("1 - Just in a spam attack")
            })
            public int MODE = 1;

            @NewLine
            @Comment({
                    @CommentValue("What will be the timeout for incoming connections? In milliseconds."),
                    @CommentValue("Don't make it too low otherwise some players who are far away from the server won't be able to connect.")
            })
            public int TIMEOUT = 1000;
        }
    }

    public GEYSER_DETECTION GEYSER_DETECTION = new GEYSER_DETECTION();

    @NewLine
    @Comment(@CommentValue("Configuration for geyser detection"))
    public static class GEYSER_DETECTION {

        @Comment({
                @CommentValue("List of IP addresses that belong to the geyser standalone server."),
                @CommentValue("Used to define a connection as a geyser connection if floodgate was not installed on the proxy.")
        })
        public IpAddresses GEYSER_STANDALONE_IPS = new IpAddresses(Collections.emptyList());

    }

    public MODULES MODULES = new MODULES();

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

            /**
             * TYPE is read as a string, so its value must match one of the listed format names.
             */
            public boolean ENABLE = false;

            @NewLine
            @Comment({
                    @CommentValue("What data format to use for storage?"),
                    @CommentValue("Available: JSON and YAML")
            })

            public String TYPE = "YAML";
        }
    }

    public LOGS LOGS = new LOGS();

    @NewLine
    @Comment(@CommentValue("Configuration for logs"))
    public static class LOGS {

        @Comment({
                @CommentValue("Should the proxy print logs about connection initialization and closing?"),
                @CommentValue("Often these are logs of switching between servers."),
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
                @CommentValue("Should the proxy show full stacktraces when they are usually shortened or not shown?"),
                @CommentValue("Warning! This will give a lot of technical information and can decrease performance on attack!"),
        })

        public boolean PRINT_FULL_STACKTRACES = false;

        @NewLine
        @Comment(@CommentValue("Enables debug mode which shows some technical messages from NullCordX"))
        public boolean PRINT_NULLCORDX_DEBUG = false;

        @NewLine
        @Comment(@CommentValue("Should the proxy set the debug level to the logger? This will give a huge amount of logs, including logs from netty and from some libraries"))
        public boolean SET_DEBUG_LEVEL = false;

        /**
         * The phrase "above settings" refers to the logging flags declared before this field.
         * Moving a logging flag below this field, or adding one there, changes what the
         * description covers.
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

            @Comment(@CommentValue("Should the proxy log into console the antibot messages?"))
            public boolean ENABLED = true;

            @NewLine
            @Comment(@CommentValue("Should the proxy hide antibot messages if a bot attack is detected?"))
            public boolean HIDE_ON_BOT_ATTACK = true;

            @NewLine
            @Comment(@CommentValue("Should the proxy hide antibot messages if a spam attack is detected?"))
            public boolean HIDE_ON_SPAM_ATTACK = true;
        }
    }

    public DYNAMIC_DNS DYNAMIC_DNS = new DYNAMIC_DNS();

    @NewLine
    @Comment(@CommentValue("Configuration for dynamic dns"))
    public static class DYNAMIC_DNS {

        @Comment({
                @CommentValue("Should the proxy from time to time check the relevance of the IP address by extracting it from the dns server?"),
                @CommentValue("This function is usually useful if a domain is used as the IP address of the server.")
        })
        public boolean ENABLED = false;

        @NewLine
        @Comment(@CommentValue("How often to check dns? In milliseconds"))
        public int CHECK_COOLDOWN = 60_000;

    }

    /**
     * Each entry is a string holding either one protocol number or a low-high range. The empty
     * default disables nothing, and Collections.emptyList cannot be added to, so changes must go
     * through a new list.
     */
    @NewLine
    @Comment({
            @CommentValue("List of game protocols you want to disable."),
            @CommentValue("All available protocol list: https://minecraft.fandom.com/wiki/Protocol_version"),
            @CommentValue("You can specify the version ranges you want to disable. For example 47-753 (disable versions from 1.8 to 1.16.3)")
    })
    @CollectionType(ArrayList.class)

    public List<String> DISABLED_PROTOCOLS = Collections.emptyList();

    /**
     * A double, so fractional factors work. With 1.5, an initial count of 120 becomes 180; the
     * default of 1.0 leaves the count unchanged.
     */
    @NewLine
    @Comment(@CommentValue("Online counter multiplier. The initial online value is multiplied by this number."))
    public double ONLINE_BOOSTER = 1.0;

    @NewLine
    @Comment(@CommentValue("Some servers are sending titles that do not disappear, Should we reset it? (This only works on 1.19/1.20x)"))
    public boolean RESET_TITLE_ON_UPSTREAM = false;

    @NewLine
    @Comment(@CommentValue("Should the proxy try to send a player to specified server (first) in the server priority?"))
    public boolean LOBBY_KICK_REDIRECT_OVERRIDE = false;

    @NewLine
    @Comment({
            @CommentValue("Should the proxy hide connection error messages to the player?"),
            @CommentValue("Instead, a message will always be written stating that an error has occurred in your connection.")
    })
    public boolean HIDE_EXCEPTION_ON_CONNECTION_ERROR = false;

    /**
     * A bare file name rather than a full path, with server-icon.png as the default.
     */
    @NewLine
    @Comment({
            @CommentValue("Option to modify the server icon name."),
            @CommentValue("Note that if you have cached custom motd enabled in motd.yml, this setting has no effect and you need to specify the path to the favicon in that file.")

    })
    public String SERVER_ICON_NAME = "server-icon.png";

    @NewLine
    @Comment({
            @CommentValue("Should the proxy enforce offline uuid for licensed accounts?"),
            @CommentValue("Enable if you want exactly the same behavior as in BotFilter.")
    })
    public boolean ALWAYS_APPLY_OFFLINE_UUID = false;

    /**
     * Given in seconds. The default of 30 keeps a query session for half a minute.
     */
    @NewLine
    @Comment(@CommentValue("How long should a session cache last in seconds for the query?"))
    public int QUERY_SESSION_CACHE_TIME = 30;

    @NewLine
    @Comment(@CommentValue("Should the proxy support modern forge?"))
    public boolean MODERN_FORGE = false;

    @NewLine
    @Comment(@CommentValue("Should the proxy allow sending an empty message to chat?"))
    public boolean EMPTY_CHAT_CHECK = true;

    public long CONFIG_VERSION = 2;
}
