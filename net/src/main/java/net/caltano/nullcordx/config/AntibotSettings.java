/*
 * Holds every antibot tunable as a tree of public fields with defaults. The top-level object wraps
 * one ANTIBOT section, which nests one static class per feature, and the shared IMP instance is
 * the object other code reads. The static CONFIG turns MACRO_CASE Java field names into kebab-case
 * YAML keys, so ALWAYS_CHECK_ON_ATTACK is stored as always-check-on-attack. The @Comment and
 * @NewLine annotations supply the text and blank lines placed around each key. Constructors seed
 * ordered maps with named check templates, and the string lists in MODES and the keys of
 * CONDITION_CHECKS_OVERRIDE refer to those names, so renaming a template means updating those
 * references too.
 */
package net.caltano.nullcordx.config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import net.caltano.nullcordx.config.serializers.IpAddressesSerializer;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.MapType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

/**
 * All settings are public mutable fields with no accessors. Callers read and change values
 * directly on the shared IMP object, so a change made by one caller is seen by every other caller
 * of that same instance.
 */
public class AntibotSettings extends SafeYamlSerializable {

  /**
   * Built once when the class loads and handed to every instance through the constructor. Comment
   * values get one level of indent, field names are read as MACRO_CASE and written as kebab-case
   * node names, and the registered serializers handle the custom value types this tree uses.
   */
  @Transient private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
      .setCommentValueIndent(1)
      .setFieldNameStyle(NameStyle.MACRO_CASE)
      .setNodeNameStyle(NameStyle.KEBAB_CASE)
      .registerSerializer(new ReadyComponentMessageSerializer())
      .registerSerializer(new IpAddressesSerializer())
      .build();

  /**
   * Static initializers run in textual order, so CONFIG must stay declared above this line. If IMP
   * came first, its constructor would pass a still-null CONFIG to the superclass.
   */
  @Transient public static final AntibotSettings IMP = new AntibotSettings();

  /**
   * Binds the settings to a relative path, which Java resolves against the process working
   * directory, and to the shared CONFIG. Instance field initializers such as ANTIBOT run right
   * after this super call returns, so every section object already exists by the time the
   * constructor finishes.
   */
  public AntibotSettings() {
    super(Paths.get("NullCordX/antibot.yml"), CONFIG);
  }

  /**
   * This is the single root section. Its field name, not its class, gives the YAML key, and it is
   * created eagerly, so a fresh instance never holds a null section here.
   */
  public ANTIBOT ANTIBOT = new ANTIBOT();

  /**
   * Groups every antibot section. Each nested class is used through one field, and in each case
   * the field's name, not the class name, sets the key written to the file.
   */
  @Comment(@CommentValue("Configuration for antibot"))
  public static class ANTIBOT {

    /**
     * This flag and ALWAYS_CHECK_ON_ATTACK split the same choice by attack state: one applies at
     * all times, the other only while an attack is detected. Both default to false.
     */
    @Comment(@CommentValue("Does the proxy need to constantly check all the players who join the server each time?"))
    public boolean ALWAYS_CHECK = false;

    @NewLine
    @Comment({
        @CommentValue("Does the proxy need to constantly check all players only when a bot attack is detected?")
    })
    public boolean ALWAYS_CHECK_ON_ATTACK = false;

    @NewLine
    @Comment(@CommentValue("Should the number of current players on check be added to the online counter?"))
    public boolean SHOW_ONLINE = false;

    /**
     * Each section holding an IpAddresses value builds its own instance from the same two default
     * strings. The lists are therefore independent: editing this one leaves the country, ASN and
     * anti-proxy lists unchanged.
     */
    @NewLine
    @Comment(@CommentValue("List of ip addresses to ignore for checking"))
    public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList("127.0.0.1/24", "172.18.0.1/24"));

    /**
     * With the default of 1, the filter admits a single player per address at a time. Raising the
     * value lets players who share an address be checked side by side.
     */
    @NewLine
    @Comment(@CommentValue("How many players can be with the same IP address in the filter at the same time?"))
    public int MAX_SAME_ADDRESS_LIMIT = 1;

    /**
     * 12000 ms is 12 seconds. This value and SCHEDULE_TASK_INTERVAL are in milliseconds, but other
     * sections use seconds, minutes, days or ticks, so check the unit before changing any number.
     * Like every int millisecond field here, it tops out at 2147483647, about 24.8 days.
     */
    @NewLine
    @Comment({
        @CommentValue("After how many milliseconds to kick the client if he did not send the expected packets on time?")
    })
    public int PACKET_RECEIVE_TIMEOUT = 12000;

    /**
     * At the default 1000 ms, filter tasks are scheduled once a second for each player on the
     * filter.
     */
    @NewLine
    @Comment({
        @CommentValue("How often should the filter schedule tasks for the player on the filter? In milliseconds.")
    })
    public int SCHEDULE_TASK_INTERVAL = 1000;

    @NewLine
    @Comment({
        @CommentValue("Should the antibot wait for ClientSettings from the client?"),
        @CommentValue("If disabled, the proxy will start checking as soon as the player was connected to the filter."),
        @CommentValue("Warning! Disabling this has no effect on 1.20.2+ clients, since those clients always send ClientSettings during the configuration phase.")
    })
    public boolean WAIT_CLIENT_SETTINGS = true;

    @NewLine
    @Comment({
        @CommentValue("Whether to force to check the player if his ip address was changed even when he successfully passed the check before?"),
        @CommentValue("Turning off the option will force the proxy to check the player only 1 time (until the automatic cache purge configured in sql.yml is performed)"),
        @CommentValue("And also turning it off makes the very essence of the check insecure, since the attacker can attack nicknames that have already successfully passed the checks, thus bypassing all the checks.")
    })
    public boolean CHECK_PLAYER_ON_IP_CHANGE = true;

    /**
     * These three limits work on different scales. At the defaults, 8192 bytes per second equals
     * four packets of the 2048-byte maximum size, so a client sending full-size packets hits the
     * byte budget long before reaching 100 packets per second.
     */
    @NewLine
    @Comment(@CommentValue("How big a packet can a client send during the check?"))
    public int MAX_BYTES = 2048;

    @NewLine
    @Comment(@CommentValue("How many packets the player can send per second during the check?"))
    public int MAX_PACKETS_PER_SECOND = 100;

    @NewLine
    @Comment(@CommentValue("What is the maximum size of all sent packets per second during the check?"))
    public int MAX_PACKET_BYTES_PER_SECOND = 8192;

    /**
     * 65536 bytes is 64 KiB, well above MAX_BYTES, so plugin messages get their own size limit.
     * MAX_PLUGIN_MESSAGES_AMOUNT caps registrations by count rather than by size.
     */
    @NewLine
    @Comment(@CommentValue("What is the maximum size in bytes of a PluginMessage expected from a client?"))
    public int MAX_PLUGIN_MESSAGES_BYTES = 65536;

    @NewLine
    @Comment(@CommentValue("What is the maximum number of plugin messages a client can register on a filter?"))
    public int MAX_PLUGIN_MESSAGES_AMOUNT = 128;

    /**
     * These three sections use plain field initializers, while the sections declared further down
     * are assigned in the constructor body. Both run during construction, so every section field
     * is non-null on a fresh ANTIBOT.
     */
    public CONNECT_TO_FILTER_ONLY_ON_ATTACK CONNECT_TO_FILTER_ONLY_ON_ATTACK = new CONNECT_TO_FILTER_ONLY_ON_ATTACK();
    public MANY_CHECKS MANY_CHECKS = new MANY_CHECKS();
    public MODES MODES = new MODES();

    /**
     * Uses the same -1/0/1 scheme as UNSTABLE_PING_CHECK.MODE and DIRECT_CONNECTION_CHECK.MODE:
     * never, only during a detected attack, or always. The default of 1 asks every player who
     * passes to rejoin.
     */
    @NewLine
    @Comment({
        @CommentValue("When to ask players to rejoin after a successful check?"),
        @CommentValue("-1 - Disabled"),
        @CommentValue("0 - Just in a bot attack (Warning! Some plugins, such as FastLogin, listen to the PreLoginEvent,"),
        @CommentValue("because of this, they themselves can detect a bot attack before NullCordX and prevent it,"),
        @CommentValue("which is why NullCordX may not detect it in time.)"),
        @CommentValue("1 - Always"),
        @CommentValue,
        @CommentValue("Using this function, you can potentially increase performance, since when connecting to a filter,"),
        @CommentValue("the proxy will not fire such events as LoginEvent and PreLoginEvent, because the player will still"),
        @CommentValue("be kicked at the end of the check and there is no point in continuing the login process."),
        @CommentValue("Also, if online-mode is enabled in the bungee settings, the proxy will not authorize premium players from mojang servers,"),
        @CommentValue("since the player connects as a non-premium player, which means during bot attacks, you will not receive a ratelimit from mojang servers.")
    })
    public int REJOIN_AFTER_CHECK = 1;

    /**
     * The YAML key comes from the field name MODES_TEMPLATE, not from the class name, so it is
     * written as modes-template. Renaming the field changes the key.
     */
    public BOT_ATTACK_DETECTION BOT_ATTACK_DETECTION = new BOT_ATTACK_DETECTION();
    public MODES_TEMPLATES MODES_TEMPLATE = new MODES_TEMPLATES();

    @NewLine
    @Comment({
        @CommentValue("Configuration for condition check override."),
        @CommentValue,
        @CommentValue("The name of the check must be the name of the template."),
        @CommentValue("By default, all templates have the following conditions:"),
        @CommentValue("if-success: next"),
        @CommentValue("if-failed: kick"),
        @CommentValue("check-ping-on-complete: true"),
        @CommentValue("reset-ping-on-complete: true"),
        @CommentValue("But you can override the behavior for each template."),
        @CommentValue,
        @CommentValue("Available conditions:"),
        @CommentValue("next - The next check will be done. If there is no next check, the player will successfully check for a bot."),
        @CommentValue("finish - Instantly complete the check for the bot."),
        @CommentValue("kick - Instantly kick a player. The kick message will be unknown if the player was kicked while successfully passing one of the checks."),
        @CommentValue("Any other name - The name of the check template. The new specified check will start. This will allow the check to be performed in any order other than next."),
        @CommentValue,
        @CommentValue("Other settings:"),
        @CommentValue("check-ping-on-complete - Should a ping check be performed after the check has been completed?"),
        @CommentValue("It may be useful to avoid checking ping after quick checks such as asn or country, since the ping result may not be accurate."),
        @CommentValue("reset-ping-on-complete - Should the proxy reset the current ping state every time this check completes?"),
    })
    @MapType(LinkedHashMap.class)
    public Map<String, CONDITION_CHECK> CONDITION_CHECKS_OVERRIDE = new LinkedHashMap<>();

    /**
     * These seven sections are declared without initializers and are assigned in the constructor,
     * after CONDITION_CHECKS_OVERRIDE has been seeded. Until then they are null, so nothing that
     * runs during field initialization may read them.
     */
    public COUNTRY_LIMITER_CHECK COUNTRY_LIMITER_CHECK;
    public ASN_LIMITER_CHECK ASN_LIMITER_CHECK;
    public ANTI_PROXY_CHECK ANTI_PROXY_CHECK;
    public ATTRIBUTES_LIMITER_CHECK ATTRIBUTES_LIMITER_CHECK;
    public UNSTABLE_PING_CHECK UNSTABLE_PING_CHECK;
    public DIRECT_CONNECTION_CHECK DIRECT_CONNECTION_CHECK;
    public DIMENSION DIMENSION;

    /**
     * Seeds the override map, which already exists from its field initializer. With these two
     * entries, a player who passes country-with-condition moves to on-successful-fast-fall instead
     * of the next listed check, and passing that one finishes at once. Failing either step sends
     * the player to framed-captcha instead of a kick. Each name used here is a template key
     * created in the MODES_TEMPLATES constructor, and both entries keep both ping flags on.
     */
    public ANTIBOT() {
      CONDITION_CHECKS_OVERRIDE.put("country-with-condition",
          new CONDITION_CHECK("on-successful-fast-fall", "framed-captcha", true, true));
      CONDITION_CHECKS_OVERRIDE.put("on-successful-fast-fall",
          new CONDITION_CHECK("finish", "framed-captcha", true, true));

      COUNTRY_LIMITER_CHECK = new COUNTRY_LIMITER_CHECK();
      ASN_LIMITER_CHECK = new ASN_LIMITER_CHECK();
      ANTI_PROXY_CHECK = new ANTI_PROXY_CHECK();
      ATTRIBUTES_LIMITER_CHECK = new ATTRIBUTES_LIMITER_CHECK();
      UNSTABLE_PING_CHECK = new UNSTABLE_PING_CHECK();
      DIRECT_CONNECTION_CHECK = new DIRECT_CONNECTION_CHECK();
      DIMENSION = new DIMENSION();
    }

    @NewLine
    @Comment(@CommentValue("Configuration for connect to filter on attack"))
    public static class CONNECT_TO_FILTER_ONLY_ON_ATTACK {

      /**
       * Defaults to false, so the filter is used for connections whether or not an attack has been
       * detected. Turning it on shifts counting to plain connections until an attack is found.
       */
      @Comment({
          @CommentValue("Will the proxy connect players to the filter only if it detects a bot attack?"),
          @CommentValue("If enabled, any connection to the server will count the bot counter until a bot attack is detected, then if an attack is detected, players will be connected to the filter and the counter will be counted only on the filter.")
      })
      public boolean ENABLED = false;

      /**
       * When on, it works with ENABLED: players let through while no attack is detected are cached
       * as passed, so a later under-attack mode does not check them.
       */
      @NewLine
      @Comment({
          @CommentValue("Should the proxy treat each incoming player as a player who successfully passed the verification?"),
          @CommentValue("If enabled, the player connected to the server will be immediately written to the cache."),
          @CommentValue("If the under attack mode is enabled, such a player will not be checked for a bot because he is already cached.")
      })
      public boolean ALWAYS_CACHE = false;
    }

    @NewLine
    @Comment(@CommentValue("Configuration for many checks"))
    public static class MANY_CHECKS {

      /**
       * MAX_ATTEMPTS counts connections to the filter, while the PROGRESSION ladders count bans.
       * With the default of 4, a player reaching four attempts on the filter is added to the
       * blacklist. BLACKLIST_ADDRESS decides whether the address, not only the player, is blocked.
       */
      @Comment(@CommentValue("After how many connection attempts to filter will a player be added to the blacklist?"))
      public int MAX_ATTEMPTS = 4;
      public PROGRESSION PROGRESSION = new PROGRESSION();

      @NewLine
      @Comment(@CommentValue("Should the proxy block the ip address of a player who failed multiple bot checks?"))
      public boolean BLACKLIST_ADDRESS = false;

      @NewLine
      @Comment(@CommentValue("Configuration for progression"))
      public static class PROGRESSION {

        @Comment(@CommentValue("During which time in seconds to count the number of times the player failed the check?"))
        public int PROGRESSION_MAX_TIME = 86400;

        @NewLine
        @Comment({
            @CommentValue("If a player with one IP address fails all checks while never trying to connect from other nicknames, then block for this number of seconds."),
            @CommentValue("The first value is how many bans must be in order to use the second value."),
            @CommentValue("The second value is how many seconds the ban should be."),
            @CommentValue("The number of bans at a time should always increase by one. Wrong: 1, 2, 5, 7. Correct: 1, 2, 3, 4, 5, 6, 7."),
            @CommentValue("You can add as many progressive bans as you like.")
        })
        @MapType(LinkedHashMap.class)
        public Map<String, Integer> SAME_NICKNAME_PROGRESSION = new LinkedHashMap<>();

        @NewLine
        @Comment({
            @CommentValue("If a player with the same IP address fails all checks, and each time he tries to connect from different nicknames, then block for this number of seconds."),
            @CommentValue("The first value is how many bans must be in order to use the second value."),
            @CommentValue("The second value is how many seconds the ban should be."),
            @CommentValue("The number of bans at a time should always increase by one. Wrong: 1, 2, 5, 7. Correct: 1, 2, 3, 4, 5, 6, 7."),
            @CommentValue("You can add as many progressive bans as you like.")
        })
        @MapType(LinkedHashMap.class)
        public Map<String, Integer> DIFFERENT_NICKNAME_PROGRESSION;

        public PROGRESSION() {
          SAME_NICKNAME_PROGRESSION.put("1", 60); // 1 minute
          SAME_NICKNAME_PROGRESSION.put("2", 120); // 2 minutes
          SAME_NICKNAME_PROGRESSION.put("3", 300); // 5 minutes
          SAME_NICKNAME_PROGRESSION.put("4", 600); // 10 minutes
          SAME_NICKNAME_PROGRESSION.put("5", 1200); // 20 minutes

          DIFFERENT_NICKNAME_PROGRESSION = new LinkedHashMap<>();
          DIFFERENT_NICKNAME_PROGRESSION.put("1", 180); // 3 minutes
          DIFFERENT_NICKNAME_PROGRESSION.put("2", 600); // 10 minutes
          DIFFERENT_NICKNAME_PROGRESSION.put("3", 1200); // 20 minutes
          DIFFERENT_NICKNAME_PROGRESSION.put("4", 3600); // 1 hour
          DIFFERENT_NICKNAME_PROGRESSION.put("5", 7200); // 2 hours
        }
      }
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for protection modes."),
        @CommentValue,
        @CommentValue("What type of mode template should the proxy server use?"),
        @CommentValue("See modes-templates to see or customize the current mode templates."),
        @CommentValue,
        @CommentValue("You can add as many templates as you want in a row.")
    })
    public static class MODES {

      // Java and Bedrock clients get separate objects of identical shape, so each can be enabled,
      // timed and given check lists on its own. Changing a Java default leaves the Bedrock one
      // unchanged.
      public JAVA JAVA = new JAVA();
      public BEDROCK BEDROCK = new BEDROCK();

      @Comment(@CommentValue("Configuration for java players modes."))
      public static class JAVA {

        @Comment({
            @CommentValue("Should the proxy use these checks?"),
            @CommentValue("If disabled, the proxy will never connect the player to the filter and will never be able to determine if the server is under bot attack.")
        })
        public boolean ENABLED = true;

        @NewLine
        @Comment(@CommentValue("How much time the player will be in-check 1000ms = 1s (Less = better)"))
        public int TIME_OUT = 30000;

        @NewLine
        @Comment({
            @CommentValue("Normal mode configuration."),
            @CommentValue("If the attack was not detected, then the proxy uses this mode.")
        })
        @CollectionType(ArrayList.class)
        public List<String> NORMAL = Arrays.asList(
            "attributes", "fast-empty", "fast-fall"
        );

        @NewLine
        @Comment({
            @CommentValue("On attack mode configuration."),
            @CommentValue("If the proxy has detected an attack, then it uses this mode.")
        })
        @CollectionType(ArrayList.class)
        public List<String> ON_ATTACK = Arrays.asList(
            "attributes", "empty", "fall", "country"
        );

        @NewLine
        @Comment({
            @CommentValue("Configuration for custom modes."),
            @CommentValue("These modes are only used when the custom mode is enabled with the /antibot toggle custom command."),
            @CommentValue("With the /antibot check custom command, you can specify one of these modes so that it will be used later when the custom mode is switched.")
        })
        @MapType(LinkedHashMap.class)
        public Map<String, List<String>> CUSTOM = new LinkedHashMap<>();

        /**
         * Adds one example custom mode that maps a mode name to an ordered template list.
         * Collections.singletonList is immutable, so to extend the example in code, replace the
         * list rather than adding to it.
         */
        public JAVA() {
          this.CUSTOM.put("example", Collections.singletonList("fast-fall"));
        }
      }

      @NewLine
      @Comment(@CommentValue("Configuration for bedrock players modes."))
      public static class BEDROCK {

        @Comment({
            @CommentValue("Should the proxy use these checks?"),
            @CommentValue("If disabled, the proxy will never connect the player to the filter and will never be able to determine if the server is under bot attack.")
        })
        public boolean ENABLED = true;

        @NewLine
        @Comment(@CommentValue("How much time the player will be in-check 1000ms = 1s (Less = better)"))
        public int TIME_OUT = 30000;

        @NewLine
        @Comment({
            @CommentValue("Normal mode configuration."),
            @CommentValue("If the attack was not detected, then the proxy uses this mode.")
        })
        @CollectionType(ArrayList.class)
        public List<String> NORMAL = Arrays.asList(
            "attributes", "fast-empty"
        );

        @NewLine
        @Comment({
            @CommentValue("On attack mode configuration."),
            @CommentValue("If the proxy has detected an attack, then it uses this mode.")
        })
        @CollectionType(ArrayList.class)
        public List<String> ON_ATTACK = Arrays.asList(
            "attributes", "fast-empty"
        );

        @NewLine
        @Comment({
            @CommentValue("Configuration for custom modes."),
            @CommentValue("These modes are only used when the custom mode is enabled with the /antibot toggle custom command."),
            @CommentValue("With the /antibot check custom command, you can specify one of these modes so that it will be used later when the custom mode is switched.")
        })
        @MapType(LinkedHashMap.class)
        public Map<String, List<String>> CUSTOM = new LinkedHashMap<>();

        public BEDROCK() {
          // Seeds the same example custom mode as the Java section, but it points to fast-empty,
          // matching the Bedrock lists, which contain no fall template.
          this.CUSTOM.put("example", Collections.singletonList("fast-empty"));
        }
      }
    }

    @NewLine
    @Comment(@CommentValue("Configuration for bot attack detection"))
    public static class BOT_ATTACK_DETECTION {

      /**
       * Worked case with the defaults: more than 30 players reaching the filter within one 60000
       * ms (60 s) window turns on attack mode. Protection then stays active for
       * BOT_PROTECTION_TIME, 120000 ms or 2 minutes.
       */
      @Comment({
          @CommentValue("This function turns on the under attack mode if more players than this value have connected to the filter for a certain amount of time."),
          @CommentValue("This depends on your server, more traffic = more threshold limit.")
      })
      public int BOT_THRESHOLD = 30;

      @NewLine
      @Comment({
          @CommentValue("How long should it take before checking if the server is under attack in order to reset the bot counter or continue to consider the server under attack. In milliseconds 1 sec = 1000")
      })
      public int BOT_THRESHOLD_TIME = 60000;

      @NewLine
      @Comment({
          @CommentValue("How long is the protection active? In milliseconds 1 sec = 1000")
      })
      public int BOT_PROTECTION_TIME = 120000;
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for modes templates"),
        @CommentValue,
        @CommentValue("Mode templates provide a convenient way to create different templates with different settings."),
        @CommentValue("Each template has its own type. For now, here is the list of templates:"),
        @CommentValue,
        @CommentValue("empty - There will be no checks, the player will be on the filter for some time."),
        @CommentValue,
        @CommentValue("fall - Checking the player for the correct (vanilla) handling of falling from a height."),
        @CommentValue("Useful because the attacker needs to handle a fall from a height correctly in order to pass the check."),
        @CommentValue,
        @CommentValue("hand-captcha - Shows the player a captcha to be solved. Helps a lot from any bots, since the attacker needs more computing power to solve it very quickly."),
        @CommentValue,
        @CommentValue("animated-hand-captcha - Exactly the same captcha, except for the animated background. Not recommended for"),
        @CommentValue("use in 'on-attack' mode, as it can consume a lot of traffic during an attack."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it directly depends on the number of frames in the gif file."),
        @CommentValue,
        @CommentValue("framed-captcha - Captcha based on the frames in which the maps are placed and represent the whole image."),
        @CommentValue("The player can rotate it. It is much more difficult for an attacker to solve it, especially if some parts of the image were initially rotated in a different direction from the generator."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it directly depends on the number of frames configured in captcha.yml."),
        @CommentValue,
        @CommentValue("animated-framed-captcha - Exactly the same framed captcha, except for the animated background."),
        @CommentValue("Warning! Do not use a huge number of animation frames and a high refresh rate, otherwise it will greatly affect the server traffic!"),
        @CommentValue,
        @CommentValue("framed-puzzle - It is a set of images rotated in different directions. The player needs to rotate them to the correct position to get the whole image."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it directly depends on the number of frames configured in captcha.yml."),
        @CommentValue,
        @CommentValue("animated-framed-puzzle - Exactly the same framed puzzle, except for the animated background."),
        @CommentValue("Warning! Do not use a huge number of animation frames and a high refresh rate, otherwise it will greatly affect the server traffic!"),
        @CommentValue,
        @CommentValue("pick-captcha - Captcha where you need to click on the images where the specified abstract object is shown and if they are no longer there, then enter any text in the chat."),
        @CommentValue("It is very similar to re\u0421aptcha or hCaptcha where you have to click on traffic lights."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it directly depends on the number of frames configured in captcha.yml."),
        @CommentValue,
        @CommentValue("fall-and-hand-captcha - A mix of fall and hand-captcha check. Both checks are performed at the same time."),
        @CommentValue,
        @CommentValue("fall-and-animated-hand-captcha - A mix of fall and animated-hand-captcha check. Both checks are performed at the same time."),
        @CommentValue,
        @CommentValue("fall-and-proxy - A mix of fall and proxy check. Both checks are performed at the same time."),
        @CommentValue,
        @CommentValue("country - Checking the IP address to see if it belongs to the country."),
        @CommentValue,
        @CommentValue("asn - Checking the IP address to see if it belongs to the ASN."),
        @CommentValue,
        @CommentValue("proxy - Checking the ip address for belonging to a proxy or vpn."),
        @CommentValue,
        @CommentValue("attributes - Checking a client nickname or brand for a forbidden sequence of characters."),
        @CommentValue,
        @CommentValue("Each mode has its own custom name, you can add and name as many modes as you like."),
        @CommentValue("By default, the name of a configurable modes is equal to its type, however, you can change this to your liking."),
        @CommentValue,
        @CommentValue("If you have any questions about how it works feel free to ask on Discord.")
    })
    public static class MODES_TEMPLATES {

      // EMPTY_CHECK_TEMPLATES is created at its declaration, but the other template maps are
      // created in the constructor. The constructor's first two puts depend on this map already
      // existing.
      @Comment({
          @CommentValue("Configuration for empty check mode templates"),
          @CommentValue,
          @CommentValue("max-check-time - How many milliseconds the player must be in the check before the check ends automatically")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, EMPTY_CHECK_TEMPLATE> EMPTY_CHECK_TEMPLATES = new LinkedHashMap<>();

      @NewLine
      @Comment({
          // Heights are block coordinates and MAX_CHECK_TIME is in ticks. With the class defaults,
          // the check lasts 300 ticks (15 s), the player spawns at 200, is sent back below 40, and
          // platforms appear between 60 and 190.
          @CommentValue("Configuration for fall check mode templates"),
          @CommentValue,
          @CommentValue("max-check-time - How long should the check last before it ends in ticks (1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),
          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?"),
          @CommentValue("hit-platform-blocks - What platform blocks should the check use? Use the '*' character to enable all available blocks.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, FALL_CHECK_TEMPLATE> FALL_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for hand-captcha check mode templates"),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CAPTCHA_CHECK_TEMPLATE> HAND_CAPTCHA_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for animated-hand-captcha check mode templates"),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CAPTCHA_CHECK_TEMPLATE> ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for framed-captcha check mode templates"),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CAPTCHA_CHECK_TEMPLATE> FRAMED_CAPTCHA_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for animated-framed-captcha check mode templates"),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CAPTCHA_CHECK_TEMPLATE> ANIMATED_FRAMED_CAPTCHA_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for framed-puzzle check mode templates"),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
          @CommentValue("complete-on-chat - Should the check only end when the player enters any text into the chat?"),
          @CommentValue("expect-code - Should the player be expected to enter the correct code shown in the captcha? Works only if complete-on-chat option is enabled."),
      })
      @MapType(LinkedHashMap.class)
      public Map<String, PUZZLE_CAPTCHA_CHECK_TEMPLATE> FRAMED_PUZZLE_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for animated-framed-puzzle check mode templates"),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
          @CommentValue("answer-prefix - What text should be written before the answer? This could be a command like /captcha"),
          @CommentValue("complete-on-chat - Should the check only end when the player enters any text into the chat?"),
          @CommentValue("expect-code - Should the player be expected to enter the correct code shown in the captcha? Works only if complete-on-chat option is enabled."),
      })
      @MapType(LinkedHashMap.class)
      public Map<String, PUZZLE_CAPTCHA_CHECK_TEMPLATE> ANIMATED_FRAMED_PUZZLE_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for pick-captcha check mode templates"),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
          @CommentValue("answer-prefix - What text should be written before the answer? This could be a command like /captcha"),
      })
      @MapType(LinkedHashMap.class)
      public Map<String, CAPTCHA_CHECK_TEMPLATE> PICK_CAPTCHA_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for fall-and-hand-captcha check mode templates"),
          @CommentValue,
          @CommentValue("max-check-time - How long should the check last before it ends in ticks (1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),
          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?"),
          @CommentValue("hit-platform-blocks - What platform blocks should the check use? Use the '*' character to enable all available blocks."),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, FALL_AND_CAPTCHA_TEMPLATE> FALL_AND_HAND_CAPTCHA_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for fall-and-animated-hand-captcha check mode templates"),
          @CommentValue,
          @CommentValue("max-check-time - How long should the check last before it ends in ticks (1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),
          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?"),
          @CommentValue("hit-platform-blocks - What platform blocks should the check use? Use the '*' character to enable all available blocks."),
          @CommentValue,
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly to complete the check?"),
          @CommentValue("new-captcha-on-fail - Should the proxy send a new captcha if the player entered the captcha incorrectly?"),
          @CommentValue("answer-prefix - What text should be written before the answer? This could be a command like /captcha")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, FALL_AND_CAPTCHA_TEMPLATE> FALL_AND_ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES;

      @NewLine
      @Comment({
          @CommentValue("Configuration for fall-and-proxy check mode templates"),
          @CommentValue,
          @CommentValue("max-check-time - How long should the check last before it ends in ticks (1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),
          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?"),
          @CommentValue("hit-platform-blocks - What platform blocks should the check use? Use the '*' character to enable all available blocks.")
      })
      @MapType(LinkedHashMap.class)
      public Map<String, FALL_AND_PROXY_TEMPLATE> FALL_AND_PROXY_CHECK_TEMPLATES;

      // These four template kinds carry no settings of their own, so each is just a list of names.
      // Per the section annotations, their behaviour comes from the country, ASN, anti-proxy and
      // attributes limiter sections further down.
      @CollectionType(ArrayList.class)
      public List<String> COUNTRY_CHECK_TEMPLATES;

      @CollectionType(ArrayList.class)
      public List<String> ASN_CHECK_TEMPLATES;

      @CollectionType(ArrayList.class)
      public List<String> PROXY_CHECK_TEMPLATE;

      @CollectionType(ArrayList.class)
      public List<String> ATTRIBUTES_CHECK_TEMPLATE;

      // Registers the default template names. Every name used by the MODES lists, the custom
      // examples and CONDITION_CHECKS_OVERRIDE is created here. Each map gets a fresh
      // LinkedHashMap before its puts, except EMPTY_CHECK_TEMPLATES, which already exists from its
      // initializer.
      public MODES_TEMPLATES() {
        EMPTY_CHECK_TEMPLATES.put("empty", new EMPTY_CHECK_TEMPLATE());
        // The fast-empty template shortens the wait from the 5000 ms class default to 1000 ms, one
        // second.
        EMPTY_CHECK_TEMPLATES.put("fast-empty", new EMPTY_CHECK_TEMPLATE(1000));

        FALL_CHECK_TEMPLATES = new LinkedHashMap<>();
        FALL_CHECK_TEMPLATES.put("fall", new FALL_CHECK_TEMPLATE());
        // The argument order is max check time, spawn height, reset height, platform flag,
        // platform min, platform max, blocks. This gives 100 ticks (5 s), spawn at 200, a reset
        // below 140, and a platform between 180 and 190 made of any block. The 60-block drop and
        // 100 ticks make it quicker than fall, which has 300 ticks and a reset at 40.
        FALL_CHECK_TEMPLATES.put("fast-fall",
            new FALL_CHECK_TEMPLATE(100, 200, 140, true, 180, 190, Collections.singletonList("*")));
        // Uses the same geometry and timing as fast-fall, but limits platform blocks to the eight
        // named snow-layer entries instead of '*'.
        FALL_CHECK_TEMPLATES.put("fast-fall-snow",
            new FALL_CHECK_TEMPLATE(100, 200, 140, true, 180, 190,
                Arrays.asList("SNOW_LAYER_1", "SNOW_LAYER_2", "SNOW_LAYER_3", "SNOW_LAYER_4",
                    "SNOW_LAYER_5", "SNOW_LAYER_6", "SNOW_LAYER_7", "SNOW_LAYER_8")));
        // Has the same values as fast-fall under a separate name, so CONDITION_CHECKS_OVERRIDE can
        // route its success and failure on their own without changing how fast-fall behaves in the
        // mode lists.
        FALL_CHECK_TEMPLATES.put("on-successful-fast-fall",
            new FALL_CHECK_TEMPLATE(100, 200, 140, true, 180, 190, Collections.singletonList("*")));
        // Turns the hit platform off, so the platform heights are passed as 0. The reset height
        // goes back to 40, the same as the default fall template, while keeping the fast 100-tick
        // limit.
        FALL_CHECK_TEMPLATES.put("fast-fall-no-hit",
            new FALL_CHECK_TEMPLATE(100, 200, 40, false, 0, 0, Collections.singletonList("*")));

        HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();
        HAND_CAPTCHA_CHECK_TEMPLATES.put("hand-captcha", new CAPTCHA_CHECK_TEMPLATE());

        ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();
        ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES.put("animated-hand-captcha", new CAPTCHA_CHECK_TEMPLATE());

        FRAMED_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();
        FRAMED_CAPTCHA_CHECK_TEMPLATES.put("framed-captcha", new CAPTCHA_CHECK_TEMPLATE());

        ANIMATED_FRAMED_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();
        ANIMATED_FRAMED_CAPTCHA_CHECK_TEMPLATES.put("animated-framed-captcha", new CAPTCHA_CHECK_TEMPLATE());

        FRAMED_PUZZLE_CHECK_TEMPLATES = new LinkedHashMap<>();
        FRAMED_PUZZLE_CHECK_TEMPLATES.put("framed-puzzle", new PUZZLE_CAPTCHA_CHECK_TEMPLATE());

        ANIMATED_FRAMED_PUZZLE_CHECK_TEMPLATES = new LinkedHashMap<>();
        ANIMATED_FRAMED_PUZZLE_CHECK_TEMPLATES.put("animated-framed-puzzle", new PUZZLE_CAPTCHA_CHECK_TEMPLATE());

        PICK_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();
        PICK_CAPTCHA_CHECK_TEMPLATES.put("pick-captcha", new CAPTCHA_CHECK_TEMPLATE());

        FALL_AND_HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();
        FALL_AND_HAND_CAPTCHA_CHECK_TEMPLATES.put("fall-and-hand-captcha", new FALL_AND_CAPTCHA_TEMPLATE());

        FALL_AND_ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();
        FALL_AND_ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES.put("fall-and-animated-hand-captcha", new FALL_AND_CAPTCHA_TEMPLATE());

        FALL_AND_PROXY_CHECK_TEMPLATES = new LinkedHashMap<>();
        FALL_AND_PROXY_CHECK_TEMPLATES.put("fall-and-proxy", new FALL_AND_PROXY_TEMPLATE());
        // Differs from fast-fall only in its lower platform minimum, 170 instead of 180, which
        // gives a 20-block platform range from 170 to 190.
        FALL_AND_PROXY_CHECK_TEMPLATES.put("fast-fall-and-proxy",
            new FALL_AND_PROXY_TEMPLATE(100, 200, 140, true, 170, 190, Collections.singletonList("*")));

        // Arrays.asList returns a fixed-size list and Collections.singletonList an immutable one,
        // so none of these defaults can be grown in place. ATTRIBUTES_CHECK_TEMPLATE registers two
        // names, nickname and attributes.
        COUNTRY_CHECK_TEMPLATES = Arrays.asList("country", "country-with-condition");
        ASN_CHECK_TEMPLATES = Collections.singletonList("asn");
        PROXY_CHECK_TEMPLATE = Collections.singletonList("proxy");
        ATTRIBUTES_CHECK_TEMPLATE = Arrays.asList("nickname", "attributes");
      }

      // The field is declared after the constructors, but Java runs field initializers before any
      // constructor body, wherever they appear in the class. So the one-argument constructor
      // overwrites the 5000 ms default rather than being overwritten by it.
      public static class EMPTY_CHECK_TEMPLATE {

        public EMPTY_CHECK_TEMPLATE() {
        }

        public EMPTY_CHECK_TEMPLATE(int MAX_CHECK_TIME) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
        }

        public int MAX_CHECK_TIME = 5000;
      }

      // The no-argument constructor keeps the declared defaults: 300 ticks, spawn 200, reset 40,
      // platform 60 to 190, any block. The seven-argument one replaces every field. A list passed
      // in is stored by reference, and the default block list is an immutable singleton.
      public static class FALL_CHECK_TEMPLATE {

        public FALL_CHECK_TEMPLATE() {
        }

        public FALL_CHECK_TEMPLATE(
            int MAX_CHECK_TIME,
            int SPAWN_HEIGHT,
            int MIN_HEIGHT_RESET,
            boolean HIT_PLATFORM_ENABLED,
            int HIT_PLATFORM_MIN_HEIGHT,
            int HIT_PLATFORM_MAX_HEIGHT,
            List<String> HIT_PLATFORM_BLOCKS
        ) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
          this.SPAWN_HEIGHT = SPAWN_HEIGHT;
          this.MIN_HEIGHT_RESET = MIN_HEIGHT_RESET;
          this.HIT_PLATFORM_ENABLED = HIT_PLATFORM_ENABLED;
          this.HIT_PLATFORM_MIN_HEIGHT = HIT_PLATFORM_MIN_HEIGHT;
          this.HIT_PLATFORM_MAX_HEIGHT = HIT_PLATFORM_MAX_HEIGHT;
          this.HIT_PLATFORM_BLOCKS = HIT_PLATFORM_BLOCKS;
        }

        public int MAX_CHECK_TIME = 300;
        public int SPAWN_HEIGHT = 200;
        public int MIN_HEIGHT_RESET = 40;
        public boolean HIT_PLATFORM_ENABLED = true;
        public int HIT_PLATFORM_MIN_HEIGHT = 60;
        public int HIT_PLATFORM_MAX_HEIGHT = 190;

        @CollectionType(ArrayList.class)
        public List<String> HIT_PLATFORM_BLOCKS = Collections.singletonList("*");
      }

      // Compared with CAPTCHA_CHECK_TEMPLATE, this defaults to a single attempt and adds
      // COMPLETE_ON_CHAT, which is on, and EXPECT_CODE, which is off. Both framed-puzzle maps use
      // this type with its defaults.
      public static class PUZZLE_CAPTCHA_CHECK_TEMPLATE {

        public PUZZLE_CAPTCHA_CHECK_TEMPLATE() {
        }

        public PUZZLE_CAPTCHA_CHECK_TEMPLATE(
            int MAX_ATTEMPTS,
            int MAX_SOLVES,
            boolean NEW_CAPTCHA_ON_FAIL,
            String ANSWER_PREFIX,
            boolean COMPLETE_ON_CHAT,
            boolean EXPECT_CODE
        ) {
          this.MAX_ATTEMPTS = MAX_ATTEMPTS;
          this.MAX_SOLVES = MAX_SOLVES;
          this.NEW_CAPTCHA_ON_FAIL = NEW_CAPTCHA_ON_FAIL;
          this.ANSWER_PREFIX = ANSWER_PREFIX;
          this.COMPLETE_ON_CHAT = COMPLETE_ON_CHAT;
          this.EXPECT_CODE = EXPECT_CODE;
        }

        public int MAX_ATTEMPTS = 1;
        public int MAX_SOLVES = 1;
        public boolean NEW_CAPTCHA_ON_FAIL = true;
        public String ANSWER_PREFIX = "";
        public boolean COMPLETE_ON_CHAT = true;
        public boolean EXPECT_CODE = false;
      }

      // This one type is shared by the hand, animated-hand, framed, animated-framed and pick
      // captcha maps. Its defaults allow three attempts, require one correct solve and issue a new
      // captcha after a wrong answer.
      public static class CAPTCHA_CHECK_TEMPLATE {

        public CAPTCHA_CHECK_TEMPLATE() {
        }

        public CAPTCHA_CHECK_TEMPLATE(
            int MAX_ATTEMPTS,
            int MAX_SOLVES,
            boolean NEW_CAPTCHA_ON_FAIL,
            String ANSWER_PREFIX
        ) {
          this.MAX_ATTEMPTS = MAX_ATTEMPTS;
          this.MAX_SOLVES = MAX_SOLVES;
          this.NEW_CAPTCHA_ON_FAIL = NEW_CAPTCHA_ON_FAIL;
          this.ANSWER_PREFIX = ANSWER_PREFIX;
        }

        public int MAX_ATTEMPTS = 3;
        public int MAX_SOLVES = 1;
        public boolean NEW_CAPTCHA_ON_FAIL = true;
        public String ANSWER_PREFIX = "";
      }

      // Combines the fall fields and the captcha fields. Its defaults match FALL_CHECK_TEMPLATE
      // and CAPTCHA_CHECK_TEMPLATE but are separate literals, so changing a default in either of
      // those classes does not change it here.
      public static class FALL_AND_CAPTCHA_TEMPLATE {

        public FALL_AND_CAPTCHA_TEMPLATE() {
        }

        public FALL_AND_CAPTCHA_TEMPLATE(
            int MAX_CHECK_TIME,
            int SPAWN_HEIGHT,
            int MIN_HEIGHT_RESET,
            boolean HIT_PLATFORM_ENABLED,
            int HIT_PLATFORM_MIN_HEIGHT,
            int HIT_PLATFORM_MAX_HEIGHT,
            List<String> HIT_PLATFORM_BLOCKS,
            int MAX_ATTEMPTS,
            int MAX_SOLVES,
            boolean NEW_CAPTCHA_ON_FAIL,
            String ANSWER_PREFIX
        ) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
          this.SPAWN_HEIGHT = SPAWN_HEIGHT;
          this.MIN_HEIGHT_RESET = MIN_HEIGHT_RESET;
          this.HIT_PLATFORM_ENABLED = HIT_PLATFORM_ENABLED;
          this.HIT_PLATFORM_MIN_HEIGHT = HIT_PLATFORM_MIN_HEIGHT;
          this.HIT_PLATFORM_MAX_HEIGHT = HIT_PLATFORM_MAX_HEIGHT;
          this.HIT_PLATFORM_BLOCKS = HIT_PLATFORM_BLOCKS;
          this.MAX_ATTEMPTS = MAX_ATTEMPTS;
          this.MAX_SOLVES = MAX_SOLVES;
          this.NEW_CAPTCHA_ON_FAIL = NEW_CAPTCHA_ON_FAIL;
          this.ANSWER_PREFIX = ANSWER_PREFIX;
        }

        public int MAX_CHECK_TIME = 300;
        public int SPAWN_HEIGHT = 200;
        public int MIN_HEIGHT_RESET = 40;
        public boolean HIT_PLATFORM_ENABLED = true;
        public int HIT_PLATFORM_MIN_HEIGHT = 60;
        public int HIT_PLATFORM_MAX_HEIGHT = 190;

        @CollectionType(ArrayList.class)
        public List<String> HIT_PLATFORM_BLOCKS = Collections.singletonList("*");

        public int MAX_ATTEMPTS = 3;
        public int MAX_SOLVES = 1;
        public boolean NEW_CAPTCHA_ON_FAIL = true;
        public String ANSWER_PREFIX = "";
      }

      // Repeats only the fall fields. The proxy half of this combined check has no per-template
      // settings and, per the annotations, is driven by ANTI_PROXY_CHECK.
      public static class FALL_AND_PROXY_TEMPLATE {

        public FALL_AND_PROXY_TEMPLATE() {
        }

        public FALL_AND_PROXY_TEMPLATE(
            int MAX_CHECK_TIME,
            int SPAWN_HEIGHT,
            int MIN_HEIGHT_RESET,
            boolean HIT_PLATFORM_ENABLED,
            int HIT_PLATFORM_MIN_HEIGHT,
            int HIT_PLATFORM_MAX_HEIGHT,
            List<String> HIT_PLATFORM_BLOCKS
        ) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
          this.SPAWN_HEIGHT = SPAWN_HEIGHT;
          this.MIN_HEIGHT_RESET = MIN_HEIGHT_RESET;
          this.HIT_PLATFORM_ENABLED = HIT_PLATFORM_ENABLED;
          this.HIT_PLATFORM_MIN_HEIGHT = HIT_PLATFORM_MIN_HEIGHT;
          this.HIT_PLATFORM_MAX_HEIGHT = HIT_PLATFORM_MAX_HEIGHT;
          this.HIT_PLATFORM_BLOCKS = HIT_PLATFORM_BLOCKS;
        }

        public int MAX_CHECK_TIME = 300;
        public int SPAWN_HEIGHT = 200;
        public int MIN_HEIGHT_RESET = 40;
        public boolean HIT_PLATFORM_ENABLED = true;
        public int HIT_PLATFORM_MIN_HEIGHT = 60;
        public int HIT_PLATFORM_MAX_HEIGHT = 190;

        @CollectionType(ArrayList.class)
        public List<String> HIT_PLATFORM_BLOCKS = Collections.singletonList("*");
      }
    }

    @EqualsAndHashCode
    public static class CONDITION_CHECK {

      public String IF_SUCCESS = "next";
      public String IF_FAILED = "kick";

      public boolean CHECK_PING_ON_COMPLETE = true;
      public boolean RESET_PING_ON_COMPLETE = true;

      public CONDITION_CHECK() {
      }

      public CONDITION_CHECK(String IF_SUCCESS, String IF_FAILED, boolean CHECK_PING_ON_COMPLETE, boolean RESET_PING_ON_COMPLETE) {
        this.IF_SUCCESS = IF_SUCCESS;
        this.IF_FAILED = IF_FAILED;
        this.CHECK_PING_ON_COMPLETE = CHECK_PING_ON_COMPLETE;
        this.RESET_PING_ON_COMPLETE = RESET_PING_ON_COMPLETE;
      }

    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for country limiter."),
        @CommentValue,
        @CommentValue("For this function to work you need to add 'country' template name to modes."),
        @CommentValue("For example add 'country' to 'on-attack' mode to the very end so to make this check work after the others.")
    })
    public static class COUNTRY_LIMITER_CHECK {

      @Comment({
          @CommentValue("Whether to use a fast cache check at the moment when the player is just connecting to the server?"),
          @CommentValue("Allows you to block the address before the player connects to the filter.")
      })
      public boolean USE_FAST_CACHE_CHECK = false;

      // 86400000 ms is 24 hours. Because the field is an int, the largest cache time it can hold
      // is 2147483647 ms, about 24.8 days.
      @NewLine
      @Comment(@CommentValue("How long will the result of the check be cached in milliseconds?"))
      public int MAX_CACHE_TIME = 86400000;

      // Units differ within this section: cache time and download timeout are in milliseconds,
      // database age in days, and the update check interval in minutes.
      @NewLine
      @Comment(@CommentValue("After how many days to download a new database?"))
      public int MAX_DATABASE_TIME = 3;

      @NewLine
      @Comment({
          @CommentValue("How often to check the database is up to date in minutes?"),
          @CommentValue("Use -1 to disable check.")
      })
      public int DATABASE_CHECK_TIME = 60;

      @NewLine
      @Comment(@CommentValue("How long to wait for a database download in milliseconds?"))
      public int DOWNLOAD_CONNECTION_TIMEOUT = 15000;

      @NewLine
      @Comment(@CommentValue("Configuration for api url"))
      public API_URL API_URL = new API_URL();

      @NewLine
      @Comment({
          @CommentValue("What type of whitelist to use?"),
          @CommentValue("true - All countries that are not listed are blocked"),
          @CommentValue("false - All countries that are listed are blocked")
      })
      public boolean WHITELIST = true;

      // The list is read through WHITELIST. With the default true, any country code missing from
      // this list is blocked, so an empty list would block every country.
      @NewLine
      @Comment({
          @CommentValue("Which countries should be used for verification?"),
          @CommentValue("The name of the indicated countries must be according to the international standard."),
          @CommentValue("More on wikipedia https://en.wikipedia.org/wiki/List_of_ISO_3166_country_codes")
      })
      @CollectionType(ArrayList.class)
      public List<String> COUNTRIES = Arrays.asList("ES", "EN", "US");

      @NewLine
      @Comment(@CommentValue("What IP addresses should be ignored?"))
      public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList("127.0.0.1/24", "172.18.0.1/24"));

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the country was blacklisted? Works only when connecting to a filter."))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;

      // The default of -1 sizes the pool to the processor's core count. The ASN section uses the
      // same default, while the anti-proxy and attributes sections start at 1.
      @NewLine
      @Comment({
          @CommentValue("How many threads to use for concurrent database access?"),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = -1;

      // LICENSE_KEY and DATABASE_DOWNLOAD_URL apply only when the database flag above is false.
      // The default URL holds a %license_key% placeholder named after LICENSE_KEY.
      public static class API_URL {

        @Comment(@CommentValue("Should we use the database from caltano? If you don't have your own key, you can download our database."))
        public boolean USE_CALTANO_DATABASE = true;

        @NewLine
        @Comment(@CommentValue("Key for downloading the MaxMind database. Ignored if use-caltano-database is used."))
        public String LICENSE_KEY = "YOUR_LICENSE_KEY";

        @NewLine
        @Comment({
            @CommentValue("Where should the proxy download the country database from? Ignored if use-caltano-database is used."),
            @CommentValue("By default, the database is downloaded from the official MaxMind server")
        })
        public String DATABASE_DOWNLOAD_URL = "https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-Country&license_key=%license_key%&suffix=tar.gz";
      }
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for asn limiter."),
        @CommentValue,
        @CommentValue("For this function to work you need to add 'asn' template name to modes."),
        @CommentValue("For example add 'asn' to 'on-attack' mode to the very end so to make this check work after the others.")
    })
    public static class ASN_LIMITER_CHECK {

      @Comment({
          @CommentValue("Whether to use a fast cache check at the moment when the player is just connecting to the server?"),
          @CommentValue("Allows you to block the address before the player connects to the filter.")
      })
      public boolean USE_FAST_CACHE_CHECK = false;

      @NewLine
      @Comment(@CommentValue("How long will the result of the check be cached in milliseconds?"))
      public int MAX_CACHE_TIME = 86400000;

      @NewLine
      @Comment(@CommentValue("After how many days to download a new database?"))
      public int MAX_DATABASE_TIME = 3;

      @NewLine
      @Comment({
          @CommentValue("How often to check the database is up to date in minutes?"),
          @CommentValue("Use -1 to disable check.")
      })
      public int DATABASE_CHECK_TIME = 60;

      @NewLine
      @Comment(@CommentValue("How long to wait for a database download in milliseconds?"))
      public int DOWNLOAD_CONNECTION_TIMEOUT = 15000;

      @NewLine
      @Comment(@CommentValue("Configuration for api url"))
      public API_URL API_URL = new API_URL();

      // This defaults the opposite way from the country section. With false, the listed ASNs are
      // blocked and every other ASN passes, so an empty list blocks none.
      @NewLine
      @Comment({
          @CommentValue("What type of whitelist to use?"),
          @CommentValue("true - All asns that are not listed are blocked"),
          @CommentValue("false - All asns that are listed are blocked")
      })
      public boolean WHITELIST = false;

      @NewLine
      @Comment(@CommentValue("Which asns should be used for verification?"))
      @CollectionType(ArrayList.class)
      public List<Long> ASNS = Arrays.asList(16276L, 24940L, 15169L, 32934L);

      @NewLine
      @Comment(@CommentValue("What IP addresses should be ignored?"))
      public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList("127.0.0.1/24", "172.18.0.1/24"));

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the asn was blacklisted? Works only when connecting to a filter."))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;

      @NewLine
      @Comment({
          @CommentValue("How many threads to use for concurrent database access?"),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = -1;

      // Mirrors the country section's download settings, but its default URL requests the ASN
      // edition of the database instead of the country one.
      public static class API_URL {

        @Comment(@CommentValue("Should we use the database from caltano? If you don't have your own key, you can download our database."))
        public boolean USE_CALTANO_DATABASE = true;

        @NewLine
        @Comment(@CommentValue("Key for downloading the MaxMind database. Ignored if use-caltano-database is used."))
        public String LICENSE_KEY = "YOUR_LICENSE_KEY";

        @NewLine
        @Comment({
            @CommentValue("Where should the proxy download the asn database from? Ignored if use-caltano-database is used."),
            @CommentValue("By default, the database is downloaded from the official MaxMind server")
        })
        public String DATABASE_DOWNLOAD_URL = "https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-ASN&license_key=%license_key%&suffix=tar.gz";
      }
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for anti proxy check."),
        @CommentValue,
        @CommentValue("For this function to work you need to add 'proxy' template name to modes."),
        @CommentValue("For example add 'proxy' to 'on-attack' mode to the very end so to make this check work after the others.")
    })
    public static class ANTI_PROXY_CHECK {

      // Unlike the country and ASN sections, the fast cache check is on by default here, so cached
      // results can block an address before it reaches the filter.
      @Comment({
          @CommentValue("Whether to use a fast cache check at the moment when the player is just connecting to the server?"),
          @CommentValue("Allows you to block the address before the player connects to the filter.")
      })
      public boolean USE_FAST_CACHE_CHECK = true;

      @NewLine
      @Comment(@CommentValue("How long will the result of the check be cached in milliseconds?"))
      public int MAX_CACHE_TIME = 86400000;

      @NewLine
      @Comment(@CommentValue("What IP addresses should be ignored?"))
      public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList("127.0.0.1/24", "172.18.0.1/24"));

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the service detects it as a proxy? Works only when connecting to a filter."))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;

      @NewLine
      @Comment({
          @CommentValue("If enabled and if an error occurs during validation, the player will not be kicked and their ip address will be considered trusted."),
          @CommentValue("Can be useful if you have a rate-limit but want players to be able to connect to the server anyway.")
      })
      public boolean DO_NOT_KICK_IF_ERROR = false;

      // Defaults to 1 rather than -1, keeping a single connection open to the services at a time.
      // This trades speed for fewer requests against their rate limits.
      @NewLine
      @Comment({
          @CommentValue("How many concurrently open connections should be used to access services?"),
          @CommentValue("The more threads, the faster, in theory, the proxy will be able to check the players, but on the other hand, due to the large number of requests, services can restrict access (rate-limit) to you."),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = 1;

      public SERVICES SERVICES = new SERVICES();

      @NewLine
      @Comment({
          @CommentValue("Configuration for services"),
          @CommentValue,
          @CommentValue("Here you can configure which services the proxy should connect to in order to check the IP address for a VPN or proxy."),
          @CommentValue("If more than one type of service is enabled, the proxy will try to connect to services according to the order below, and if any service detects the VPN or Proxy, the player will be immediately kicked.")
      })
      public static class SERVICES {

        // The field order sets the order in which services are consulted, per the section
        // annotation. With the defaults, only the first service is enabled.
        public PROXY_CHECK_IO PROXY_CHECK_IO = new PROXY_CHECK_IO();
        public IP_HUB_INFO IP_HUB_INFO = new IP_HUB_INFO();
        public VPN_API_INFO VPN_API_INFO = new VPN_API_INFO();
        public CUSTOM CUSTOM = new CUSTOM();

        @Comment(@CommentValue("Configuration for ProxyCheck.io service"))
        public static class PROXY_CHECK_IO {

          @Comment(@CommentValue("Should the proxy use this service?"))
          public boolean ENABLED = true;

          @NewLine
          @Comment({
              @CommentValue("Your license key to access the api."),
              @CommentValue("Please note that this service allows you to access the api even if the key is not correct or is specified as 'YOUR_LICENSE_KEY'."),
              @CommentValue("However, in this case, the number of requests is limited.")
          })
          public String LICENSE_KEY = "YOUR_LICENSE_KEY";

          @NewLine
          @Comment({
              @CommentValue("When the vpn flag is set to 0 no VPN check will be performed, only a proxy check."),
              @CommentValue("When the vpn flag is set to 1 we will perform a VPN check on the IP address in addition to a proxy check, any proxy determinations will be shown even if the address is also a VPN due to proxies being considered higher risk."),
              @CommentValue("When the vpn flag is set to 2 we will only perform a VPN check, no proxy check will be performed."),
              @CommentValue("When the vpn flag is set to 3 we will perform both a proxy and VPN check and both answers will be present in the result returned to you, this differs from where a proxy result overwrites the VPN result.")
          })
          public int VPN_MODE = 1;

          @NewLine
          @Comment(@CommentValue("What risk in percent should an IP address have in order to consider this address dangerous?"))
          public int RISK = 66;

          /**
           * Each service has its own 1000 ms request timeout. With several services enabled in
           * sequence, the worst case per address is the sum of those timeouts.
           */
          @NewLine
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request to the service in milliseconds?"))
          public int CONNECTION_TIMEOUT = 1000;
        }

        @NewLine
        @Comment(@CommentValue("Configuration for IpHub.info service"))
        public static class IP_HUB_INFO {

          @Comment(@CommentValue("Should the proxy use this service?"))
          public boolean ENABLED = false;

          @NewLine
          @Comment(@CommentValue("Your license key to access the api."))
          public String LICENSE_KEY = "YOUR_LICENSE_KEY";

          @NewLine
          @Comment({
              @CommentValue("What type of blocking to use?"),
              @CommentValue("-1 - Block non-residential IP (hosting provider, proxy, etc.) or non-residential & residential IP"),
              @CommentValue("1 - Block only non-residential IP"),
              @CommentValue("2 - Block only non-residential & residential IP")
          })
          public int BLOCK_TYPE = -1;

          @NewLine
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request to the service in milliseconds?"))
          public int CONNECTION_TIMEOUT = 1000;
        }

        @NewLine
        @Comment(@CommentValue("Configuration for VpnApi.io service"))
        public static class VPN_API_INFO {

          @Comment(@CommentValue("Should the proxy use this service?"))
          public boolean ENABLED = false;

          @NewLine
          @Comment(@CommentValue("Your license key to access the api."))
          public String LICENSE_KEY = "YOUR_LICENSE_KEY";

          @NewLine
          @Comment({
              @CommentValue("What type of blocking to use?"),
              @CommentValue("1 - Block vpn, proxy, tor and relay"),
              @CommentValue("2 - Block only vpn"),
              @CommentValue("3 - Block only proxy"),
              @CommentValue("4 - Block only vpn and proxy")
          })
          public int BLOCK_TYPE = 1;

          @NewLine
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request to the service in milliseconds?"))
          public int CONNECTION_TIMEOUT = 1000;
        }

        @NewLine
        @Comment(@CommentValue("Configuration for custom service"))
        public static class CUSTOM {

          @Comment(@CommentValue("Should the proxy use this service?"))
          public boolean ENABLED = false;

          @NewLine
          @Comment({
              @CommentValue("API url for the service."),
              @CommentValue("Available placeholders:"),
              @CommentValue("%ip% - ip address to check")
          })
          public String API_URL = "https://your-custom-api/ip/%ip%";

          /**
           * Each entry is one name=value string, as in the default Accept-Encoding=UTF-8, and it
           * may contain the %ip% placeholder.
           */
          @NewLine
          @Comment({
              @CommentValue("What http properties should be sent?"),
              @CommentValue("Available placeholders:"),
              @CommentValue("%ip% - ip address to check")
          })
          @CollectionType(ArrayList.class)
          public List<String> REQUEST_PROPERTIES = Collections.singletonList("Accept-Encoding=UTF-8");

          /**
           * The value is a regular expression, so characters such as '.', '|' or '(' carry regex
           * meaning and must be escaped with a backslash to match literally.
           */
          @NewLine
          @Comment({
              @CommentValue("What character sequence should be in the response to the request so that the proxy considers the IP address to belong to vpn?"),
              @CommentValue("You can use regular expressions here.")
          })
          public String DETECT_REGEX_PATTERN = "VPN";

          @NewLine
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request to the service in milliseconds?"))
          public int CONNECTION_TIMEOUT = 1000;
        }
      }
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for attributes limiter check"),
        @CommentValue,
        @CommentValue("For this function to work you need to add 'attributes' template name to modes."),
        @CommentValue("For example add 'attributes' to 'on-attack' mode to the very end so to make this check work after the others.")
    })
    public static class ATTRIBUTES_LIMITER_CHECK {

      @Comment({
          @CommentValue("How many threads should be used to calculate the blacklisted client nickname or brands at the same time?"),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = 1;

      // Each list entry is a whole regular expression. The defaults pack several alternatives into
      // one entry with '|', so a new word can be added either to that entry or as a separate
      // pattern.
      @NewLine
      @Comment(@CommentValue("List of blacklisted nicknames in the regex."))
      @CollectionType(ArrayList.class)
      public List<String> NICKNAME_PATTERNS = Collections.singletonList("mcstorm|mcdown|mcbot|theresa_bot|dropbot|bebra_bot|mcspam|kingbot|bot");

      @NewLine
      @Comment(@CommentValue("List of blacklisted client brands in the regex."))
      @CollectionType(ArrayList.class)
      public List<String> BRAND_PATTERNS = Collections.singletonList("mcstorm|bot");
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for unstable ping check."),
        @CommentValue,
        @CommentValue("Checks the player's ping during the check, if it is not stable then kicks the player.")
    })
    public static class UNSTABLE_PING_CHECK {

      // The default of 0 runs the ping check only during a detected attack. TYPE then picks
      // between average-based and spike-based kicking against MAX_PING, 350 ms by default.
      @Comment({
          @CommentValue("When will the check work?"),
          @CommentValue("-1 - Never"),
          @CommentValue("0 - Just in a bot attack"),
          @CommentValue("1 - Always")
      })
      public int MODE = 0;

      @NewLine
      @Comment({
          @CommentValue("What type of ping check should the proxy use?"),
          @CommentValue("1 - Kick a player if his average ping is greater than the maximum at the time he passed any check."),
          @CommentValue("2 - Kick a player if his average ping is greater than the maximum at the time he passed last check."),
          @CommentValue("3 - Kick a player if at some point his ping becomes greater than the maximum. (without checking average ping)")
      })
      public int TYPE = 1;

      @NewLine
      @Comment(@CommentValue("What is the maximum allowed ping in milliseconds?"))
      public int MAX_PING = 350;

      public ADVANCED ADVANCED = new ADVANCED();

      @NewLine
      @Comment(@CommentValue("Configuration for advanced ping check"))
      public static class ADVANCED {

        /**
         * Off by default. When on, MAX_DIFFERENCE (30 ms) is the allowed gap between host-level
         * and network-level latency before the connection is treated as proxied.
         */
        @Comment({
            @CommentValue("Whether to use advanced ping check?"),
            @CommentValue("The proxy will compare the latency of receiving a packet from the host to the latency of receiving a packet over the network."),
            @CommentValue("This may help against common proxy servers, however this check may falsely trigger on players using mobile internet or poor quality internet."),
            @CommentValue("Warning! This check only works on Linux systems!")
        })
        public boolean ENABLED = false;

        @NewLine
        @Comment({
            @CommentValue("What is the maximum ping difference in milliseconds after which we consider this connection as a proxy?"),
            @CommentValue("The lower the value, the stricter the check, but if most players experience connection problems, we recommend increasing the value or turning off this type of check.")
        })
        public int MAX_DIFFERENCE = 30;
      }
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for direct connection."),
        @CommentValue,
        @CommentValue("Will only allow a player to connect if they have pinged the server. Useful if the attacker is attacking with bots that never ping the server in the beginning."),
        @CommentValue("If you are using a reverse proxy, remember to disable this option either will constantly ask for reconnect")
    })
    public static class DIRECT_CONNECTION_CHECK {

      // The default of -1 turns the check off. Per the annotation, it stays off when players
      // arrive through a reverse proxy, which would otherwise keep asking them to reconnect.
      @Comment({
          @CommentValue("When will the check work?"),
          @CommentValue("-1 - Never"),
          @CommentValue("0 - Just in a bot attack"),
          @CommentValue("1 - Always")
      })
      public int MODE = -1;

      // This value is in seconds, unlike most timings in the file. With the default of 12, a
      // server ping counts for twelve seconds before the player must ping again.
      @NewLine
      @Comment(@CommentValue("How long does it take to clear the player's cache before they have to ping the server again? In seconds."))
      public int CACHE_TIME = 12;

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the player didn't ping the server?"))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;
    }

    @NewLine
    @Comment(@CommentValue("Configuration for dimension of checking server"))
    public static class DIMENSION {

      /**
       * The values 0, 1 and 2 select the overworld, nether or end dimension for the filter world.
       * The default is the overworld.
       */
      @Comment({
          @CommentValue("What type of world dimension use?"),
          @CommentValue("0 - OVERWORLD"),
          @CommentValue("1 - THE_NETHER"),
          @CommentValue("2 - THE_END")
      })
      public int TYPE = 0;

      /**
       * Time is in ticks at 20 per second, so 6000 ticks, noon, is 5 minutes of game time after
       * the default sunrise at 0.
       */
      @NewLine
      @Comment({
          @CommentValue("What time to use? In ticks. (20 tick = 1 second)"),
          @CommentValue("0 is sunrise, 6000 is noon, 12000 is sunset, and 18000 is midnight")
      })
      public int TIME = 0;

      /**
       * The default slot 36 is one of the usable inventory positions. Per the annotation, slot 45
       * does not exist on 1.8 clients, so avoid it for them.
       */
      @NewLine
      @Comment({
          @CommentValue("In what position in the inventory should the captcha map be."),
          @CommentValue("Slot positions https://wiki.vg/File:Inventory-slots.png"),
          @CommentValue("Warning! In version 1.8 there is no left hand (45 slot)")
      })
      public int CAPTCHA_SLOT = 36;

      @NewLine
      @Comment({
          @CommentValue("How many empty chunks to send to the client?"),
          @CommentValue("0 - 1 chunk, 1 - 9 chunks, 2 - 16 chunks, 3 = 26 chunks and so on."),
          @CommentValue("Note that a client with the sodium mod will not be able to join if only 1 chunk has been sent.")
      })
      public int CHUNK_EDGE_SIZE = 1;

      @NewLine
      @Comment(@CommentValue("Should the proxy send the player a levitation effect that will prevent the player from moving up and down?"))
      public boolean LEVITATE_EFFECT = true;

      @NewLine
      @Comment({
          @CommentValue("Which game mode to use?"),
          @CommentValue,
          @CommentValue("Available game modes:"),
          @CommentValue("0 - Survival"),
          @CommentValue("1 - Creative"),
          @CommentValue("2 - Adventure"),
          @CommentValue("3 - Spectator")
      })
      public int GAME_MODE = 2;

      @NewLine
      @Comment(@CommentValue("Should the client assume that he has connected to a server where hardcore mode is enabled?"))
      public boolean HARDCORE_MODE = true;

      @NewLine
      @Comment(@CommentValue("Should the filter send the remaining timeout time as the player's level and experience?"))
      public boolean SEND_EXPERIENCE_BY_TIMEOUT = true;

      /**
       * Each sub-section object is created eagerly, so code reading DIMENSION never finds a null
       * PLAYER_LIST, LOCATION, ITEM_FRAME, ALLOWED_REGION or MESSAGES on a fresh instance.
       */
      public PLAYER_LIST PLAYER_LIST = new PLAYER_LIST();
      public LOCATION LOCATION = new LOCATION();
      public ITEM_FRAME ITEM_FRAME = new ITEM_FRAME();
      public ALLOWED_REGION ALLOWED_REGION = new ALLOWED_REGION();

      public MESSAGES MESSAGES = new MESSAGES();

      @NewLine
      @Comment(@CommentValue("Configuration for player list"))
      public static class PLAYER_LIST {

        @Comment(@CommentValue("What nickname to use in the tablist?"))
        public String NAME = "NullCordX";

        /**
         * The default of -1 is the special value the annotation maps to the missing-connection
         * icon, not a real latency in milliseconds.
         */
        @NewLine
        @Comment({
            @CommentValue("What ping should this player have?"),
            @CommentValue("A value of -1 will display a missing connection icon.")
        })
        public int LATENCY = -1;
      }

      @NewLine
      @Comment(@CommentValue("Configuration for spawn location"))
      public static class LOCATION {

        /**
         * The .5 offsets place the player at the centre of a block column, between 7 and 8 on both
         * X and Z. The Y of 200.0 equals the fall templates' default SPAWN_HEIGHT.
         */
        public double X = 7.5;
        public double Y = 200.0;
        public double Z = 7.5;
      }

      @NewLine
      @Comment(@CommentValue("Configuration for item frame interaction"))
      public static class ITEM_FRAME {

        /**
         * Works with MAX_ROTATION_VIOLATIONS: the cooldown defines what counts as a too-quick
         * rotation, and the violation count sets how many of those are tolerated before the player
         * is treated as a bot.
         */
        @Comment(@CommentValue("What should be the delay between frame rotations? In milliseconds."))
        public int MAX_ROTATION_COOLDOWN = 150;

        @NewLine
        @Comment(@CommentValue("After how many quick attempts to rotate the frame to consider the player a bot?"))
        public int MAX_ROTATION_VIOLATIONS = 5;

        @NewLine
        @Comment({
            @CommentValue("How close should the frames be to the player?"),
            @CommentValue("The closer the value is to zero, the further the player is to the frame, and conversely, the higher the value, the closer the frame is.")
        })
        public double DISTANCE_MODIFIER = 2;

        @NewLine
        @Comment({
            @CommentValue("WARNING! EXPERIMENTAL!"),
            @CommentValue("What is the threshold for checking the direction of view when interacting with the frame in percent?"),
            @CommentValue("The higher the percentage, the stricter the checking of the player's view direction."),
            @CommentValue("Only allowed values between 0.0 and 1.0."),
            @CommentValue("Recommended value is '0.45'"),
            @CommentValue("Use -1 to disable the check.")
        })
        public double PLAYER_DIRECTION_THRESHOLD = -1;
      }

      @NewLine
      @Comment(@CommentValue("Configuration for allowed region"))
      public static class ALLOWED_REGION {

        /**
         * Works with MAX_TELEPORTS and the three size fields. A player who leaves the default 5 by
         * 5 by 5 cuboid, 125 blocks in volume, is sent back to spawn, and more than 3 such returns
         * lead to a kick.
         */
        @Comment({
            @CommentValue("Whether to enable allowed region?"),
            @CommentValue("Players who leave this area will be teleported back to spawn."),
            @CommentValue("It can be useful if for some reason players leave the spawn location where the framed captcha can be located.")
        })
        public boolean ENABLED = true;

        @NewLine
        @Comment({
            @CommentValue("What is the maximum teleportation possible before a player gets kicked?"),
            @CommentValue("Useful as attackers can try to abuse it.")
        })
        public int MAX_TELEPORTS = 3;

        @NewLine
        @Comment(@CommentValue("How big will the cuboid be on the x side?"))
        public int X_SIZE = 5;

        @NewLine
        @Comment(@CommentValue("How big will the cuboid be on the y side?"))
        public int Y_SIZE = 5;

        @NewLine
        @Comment(@CommentValue("How big will the cuboid be on the z side?"))
        public int Z_SIZE = 5;
      }

      @NewLine
      @Comment(@CommentValue("Configuration for messages"))
      public static class MESSAGES {

        /**
         * The default of 1 sends checking messages as system messages. CHECKING_MESSAGES_DELAY
         * then repeats them every 2000 ms.
         */
        @Comment({
            @CommentValue("What message type to use?"),
            @CommentValue("0 - Chat"),
            @CommentValue("1 - System"),
            @CommentValue("2 - ActionBar")
        })
        public int MESSAGE_TYPE = 1;

        @NewLine
        @Comment(@CommentValue("How often to send checking messages in milliseconds?"))
        public int CHECKING_MESSAGES_DELAY = 2000;
      }
    }
  }

  /**
   * A top-level value stored beside the antibot section under the kebab-case key config-version.
   * It is a long, unlike the int settings inside the sections.
   */
  public long CONFIG_VERSION = 2;
}
