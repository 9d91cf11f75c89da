/*
 * Defines the default antibot settings as a tree of public fields and nested static classes, tied
 * to an antibot.yml path and a shared serializer config through the constructor. Field
 * initializers and instance-initializer blocks fill in every default, so a newly built object
 * already describes a complete configuration. Sections are linked by plain strings: the MODES
 * lists and the CONDITION_CHECKS_OVERRIDE keys name entries in MODES_TEMPLATES, so renaming a
 * template key means changing each place that spells it. List defaults are fixed-size or
 * immutable, map defaults keep insertion order, and CollectionType and MapType marks pick the
 * concrete types for loaded values.
 */
package net.caltano.nullcordx.config.migration.configs.antibot;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.caltano.nullcordx.config.IpAddresses;
import net.caltano.nullcordx.config.SafeYamlSerializable;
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
 * Root of the tree, holding just two instance fields, ANTIBOT and CONFIG_VERSION; the static
 * CONFIG is shared by all instances.
 */
public class AntibotSettingsV1 extends SafeYamlSerializable {

  /**
   * Built once when the class loads. Fields are declared in MACRO_CASE and nodes named in
   * KEBAB_CASE, which is how a field such as MAX_CHECK_TIME matches the max-check-time key that
   * the comment texts below refer to. The IpAddresses serializer is registered because four fields
   * hold that type, and the Transient mark keeps this constant from being treated as a setting
   * itself.
   */
  @Transient
  private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
      .setCommentValueIndent(1)
      .setFieldNameStyle(NameStyle.MACRO_CASE)
      .setNodeNameStyle(NameStyle.KEBAB_CASE)
      .registerSerializer(new ReadyComponentMessageSerializer())
      .registerSerializer(new IpAddressesSerializer())
      .setLogMissingFields(false)
      .build();

  /**
   * The path is relative, so java.nio resolves it against the process working directory wherever
   * it is used; passing the static CONFIG avoids rebuilding serializer settings for each instance.
   */
  public AntibotSettingsV1() {
    super(Paths.get("NullCordX/antibot.yml"), CONFIG);
  }

  /**
   * Created eagerly, so every nested default exists once the root is constructed. Here, as in
   * every section below, the field and its class share a simple name; in expressions the field
   * wins because a variable obscures a type of the same name, so static members of the class would
   * need a qualified name.
   */
  public ANTIBOT ANTIBOT = new ANTIBOT();

  @Comment(@CommentValue("Configuration for antibot"))
  public static class ANTIBOT {

    @Comment(@CommentValue("Does the proxy need to constantly check all the players who join the server "
        + "each time?"))
    public boolean ALWAYS_CHECK = false;

    @NewLine
    @Comment(@CommentValue("Does the proxy need to constantly check all players only when a bot attack is"
        + " detected?"))
    public boolean ALWAYS_CHECK_ON_ATTACK = false;

    @NewLine
    @Comment(@CommentValue("Should the number of current players on check be added to the online "
        + "counter?"))
    public boolean SHOW_ONLINE = false;

    @NewLine
    @Comment(@CommentValue("List of ip addresses to ignore for checking"))
    public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList(
        "127.0.0.1/24",
        "172.18.0.1/24"
    ));

    @NewLine
    @Comment(@CommentValue("How many players can be with the same IP address in the filter at the "
        + "same time?"))
    public int MAX_SAME_ADDRESS_LIMIT = 1;

    /**
     * 12000 ms is twelve seconds, twelve times the 1000 ms SCHEDULE_TASK_INTERVAL default below;
     * both are in milliseconds, unlike the tick-based times of the fall templates.
     */
    @NewLine
    @Comment(@CommentValue("After how many milliseconds to kick the client if he did not send the "
        + "expected packets on time?"))
    public int PACKET_RECEIVE_TIMEOUT = 12000;

    @NewLine
    @Comment(@CommentValue("How often to check each player for filter timeout in milliseconds?"))
    public int SCHEDULE_TASK_INTERVAL = 1000;

    @NewLine
    @Comment({
        @CommentValue("Should the antibot wait for ClientSettings from the client?"),
        @CommentValue("If disabled, the proxy will start checking as soon as the player was connected"
            + " to the filter."),
        @CommentValue("Warning! Disabling this has no effect on 1.20.2+ clients, since those clients "
            + "always send ClientSettings during the configuration phase.")
    })
    public boolean WAIT_CLIENT_SETTINGS = true;

    @NewLine
    @Comment({
        @CommentValue("Whether to force to check the player if his ip address was changed even when he"
            + " successfully passed the check before?"),
        @CommentValue("Turning off the option will force the proxy to check the player only 1 time "
            + "(until the automatic cache purge configured in sql.yml is performed)"),
        @CommentValue("And also turning it off makes the very essence of the check insecure, since the"
            + " attacker can attack nicknames that have already successfully passed the checks, thus"
            + " bypassing all the checks.")
    })
    public boolean CHECK_PLAYER_ON_IP_CHANGE = true;

    /**
     * Per-packet ceiling in bytes; at this default the MAX_PACKET_BYTES_PER_SECOND budget of 8192
     * holds exactly four full-size packets (4 × 2048).
     */
    @NewLine
    @Comment(@CommentValue("How big a packet can a client send during the check?"))
    public int MAX_BYTES = 2048;

    /**
     * At the full rate of 100 packets in one second, the 8192-byte budget below leaves an average
     * of about 81 bytes per packet (8192 / 100 = 81.92).
     */
    @NewLine
    @Comment(@CommentValue("How many packets the player can send per second during the check?"))
    public int MAX_PACKETS_PER_SECOND = 100;

    @NewLine
    @Comment(@CommentValue("What is the maximum size of all sent packets per second during the check?"))
    public int MAX_PACKET_BYTES_PER_SECOND = 8192;

    /**
     * 64 * 1024 is a constant expression folded at compile time to 65536, well inside the int
     * range.
     */
    @NewLine
    @Comment(@CommentValue("What is the maximum size in bytes of a PluginMessage expected from a client?"))
    public int MAX_PLUGIN_MESSAGES_BYTES = 64 * 1024;

    @NewLine
    @Comment(@CommentValue("What is the maximum number of plugin messages a client can register on a"
        + " filter?"))
    public int MAX_PLUGIN_MESSAGES_AMOUNT = 128;

    /**
     * Created eagerly like the other sections; both flags inside it default to false.
     */
    public CONNECT_TO_FILTER_ONLY_ON_ATTACK CONNECT_TO_FILTER_ONLY_ON_ATTACK = new CONNECT_TO_FILTER_ONLY_ON_ATTACK();

    @NewLine
    @Comment(@CommentValue("Configuration for connect to filter on attack"))
    public static class CONNECT_TO_FILTER_ONLY_ON_ATTACK {

      @Comment({
          @CommentValue("Will the proxy connect players to the filter only if it detects a bot "
              + "attack?"),
          @CommentValue("If enabled, any connection to the server will count the bot counter until "
              + "a bot attack is detected, then if an attack is detected, players will be connected "
              + "to the filter and the counter will be counted only on the filter.")
      })
      public boolean ENABLED = false;

      @NewLine
      @Comment({
          @CommentValue("Should the proxy treat each incoming player as a player who successfully passed"
              + " the verification?"),
          @CommentValue("If enabled, the player connected to the server will be immediately written to"
              + " the cache."),
          @CommentValue("If the under attack mode is enabled, such a player will not be checked for a "
              + "bot because he is already cached.")
      })
      public boolean ALWAYS_CACHE = false;
    }

    public MANY_CHECKS MANY_CHECKS = new MANY_CHECKS();

    @NewLine
    @Comment(@CommentValue("Configuration for many checks"))
    public static class MANY_CHECKS {

      @Comment(@CommentValue("After how many connection attempts to filter will a player be added to the"
          + " blacklist?"))
      public int MAX_ATTEMPTS = 4;
      public PROGRESSION PROGRESSION = new PROGRESSION();

      @NewLine
      @Comment(@CommentValue("Should the proxy block the ip address of a player who failed multiple "
          + "bot checks?"))
      public boolean BLACKLIST_ADDRESS = false;

      @NewLine
      @Comment(@CommentValue("Configuration for progression"))
      public static class PROGRESSION {

        /**
         * 24 * 60 * 60 = 86400 seconds, one day. This window is counted in seconds, while most
         * durations elsewhere in the tree are in milliseconds.
         */
        @Comment(@CommentValue("During which time in seconds to count the number of times the player failed"
            + " the check?"))
        public int PROGRESSION_MAX_TIME = 24 * 60 * 60;

        /**
         * Keys are strings rather than numbers, so the order they appear in comes from insertion
         * into the LinkedHashMap in the initializer block below, and the MapType mark asks for the
         * same ordered type on load. Values are seconds: the third entry lasts 300 s, five
         * minutes.
         */
        @NewLine
        @Comment({
            @CommentValue("If a player with one IP address fails all checks while never trying to "
                + "connect from other nicknames, then block for this number of seconds."),
            @CommentValue("The first value is how many bans must be in order to use the second value."),
            @CommentValue("The second value is how many seconds the ban should be."),
            @CommentValue("The number of bans at a time should always increase by one. Wrong: 1, 2, 5, 7."
                + " Correct: 1, 2, 3, 4, 5, 6, 7."),
            @CommentValue("You can add as many progressive bans as you like.")
        })
        @MapType(LinkedHashMap.class)
        public Map<String, Integer> SAME_NICKNAME_PROGRESSION = new LinkedHashMap<>();

        /**
         * Declared without an initializer and created in the block below, so a field initializer
         * placed above that block would read null here. Each default step is longer than its
         * same-nickname counterpart; for example the fourth ban is 3600 s, one hour, against 600
         * s.
         */
        @NewLine
        @Comment({
            @CommentValue("If a player with the same IP address fails all checks, and each time he tries"
                + " to connect from different nicknames, then block for this number of seconds."),
            @CommentValue("The first value is how many bans must be in order to use the second value."),
            @CommentValue("The second value is how many seconds the ban should be."),
            @CommentValue("The number of bans at a time should always increase by one. Wrong: 1, 2, 5, 7."
                + " Correct: 1, 2, 3, 4, 5, 6, 7."),
            @CommentValue("You can add as many progressive bans as you like.")
        })
        @MapType(LinkedHashMap.class)
        public Map<String, Integer> DIFFERENT_NICKNAME_PROGRESSION;

        {
          // An instance initializer runs in textual order with the field initializers, after the
          // SAME_NICKNAME_PROGRESSION initializer above, so that map already exists here. Keeping
          // this block below both declarations matters: moved above them, its entries would later
          // be replaced by the empty map from the field's own initializer. The five steps are one,
          // two, five, ten and twenty minutes.
          this.SAME_NICKNAME_PROGRESSION.put("1", 60);
          this.SAME_NICKNAME_PROGRESSION.put("2", 120);
          this.SAME_NICKNAME_PROGRESSION.put("3", 300);
          this.SAME_NICKNAME_PROGRESSION.put("4", 600);
          this.SAME_NICKNAME_PROGRESSION.put("5", 1200);
          // Must run before the puts that follow, since the field starts out null.
          this.DIFFERENT_NICKNAME_PROGRESSION = new LinkedHashMap<>();
          // Ladder of 180, 600, 1200, 3600 and 7200 s: three minutes, ten, twenty, one hour and
          // two hours.
          this.DIFFERENT_NICKNAME_PROGRESSION.put("1", 180);
          this.DIFFERENT_NICKNAME_PROGRESSION.put("2", 600);
          this.DIFFERENT_NICKNAME_PROGRESSION.put("3", 1200);
          this.DIFFERENT_NICKNAME_PROGRESSION.put("4", 3600);
          this.DIFFERENT_NICKNAME_PROGRESSION.put("5", 7200);
        }
      }
    }

    public MODES MODES = new MODES();

    @NewLine
    @Comment({
        @CommentValue("Configuration for protection modes."),
        @CommentValue(""),
        @CommentValue("What type of mode template should the proxy server use?"),
        @CommentValue("See modes-templates to see or customize the current mode templates."),
        @CommentValue(""),
        @CommentValue("You can add as many templates as you want in a row."),
    })
    public static class MODES {

      // Java and Bedrock sections have the same field set but separate instances and defaults, so
      // changing one edition's lists leaves the other's untouched.
      public JAVA JAVA = new JAVA();
      public BEDROCK BEDROCK = new BEDROCK();

      @Comment(@CommentValue("Configuration for java players modes."))
      public static class JAVA {

        @Comment({
            @CommentValue("Should the proxy use these checks?"),
            @CommentValue("If disabled, the proxy will never connect the player to the filter and will"
                + " never be able to determine if the server is under bot attack.")
        })
        public boolean ENABLED = true;

        /**
         * 30000 ms is thirty seconds; this time is in milliseconds, whereas max-check-time in the
         * fall templates counts ticks.
         */
        @NewLine
        @Comment(@CommentValue("How much time the player will be in-check 1000ms = 1s (Less = better)"))
        public int TIME_OUT = 30000;

        /**
         * Each string must match a template name in MODES_TEMPLATES: nickname in the nickname
         * list, fast-empty in the empty map and fast-fall in the fall map. Arrays.asList gives a
         * fixed-size list, so code that adds to or removes from the default in place gets
         * UnsupportedOperationException; the CollectionType mark asks for an ArrayList when the
         * value is loaded.
         */
        @NewLine
        @CollectionType(ArrayList.class)
        @Comment({
            @CommentValue("Normal mode configuration."),
            @CommentValue("If the attack was not detected, then the proxy uses this mode.")
        })
        public List<String> NORMAL = Arrays.asList("nickname", "fast-empty", "fast-fall");

        /**
         * References the nickname list, the empty and fall maps and the country list; country
         * comes last, which matches the advice in the country limiter section to run it after the
         * other checks.
         */
        @NewLine
        @CollectionType(ArrayList.class)
        @Comment({
            @CommentValue("On attack mode configuration."),
            @CommentValue("If the proxy has detected an attack, then it uses this mode.")
        })
        public List<String> ON_ATTACK = Arrays.asList("nickname", "empty", "fall", "country");

        /**
         * Maps a custom mode name to its own ordered list of template names, with the same naming
         * rules as NORMAL and ON_ATTACK; the LinkedHashMap keeps modes in the order they were
         * added.
         */
        @NewLine
        @MapType(LinkedHashMap.class)
        @Comment({
            @CommentValue("Configuration for custom modes."),
            @CommentValue("These modes are only used when the custom mode is enabled with the /antibot"
                + " toggle custom command."),
            @CommentValue("With the /antibot check custom command, you can specify one of these modes so"
                + " that it will be used later when the custom mode is switched.")
        })
        public Map<String, List<String>> CUSTOM = new LinkedHashMap<>();

        {
          // Collections.singletonList is immutable, so this example list can be replaced but not
          // added to in place.
          this.CUSTOM.put("example", Collections.singletonList("fast-fall"));
        }
      }

      @NewLine
      @Comment(@CommentValue("Configuration for bedrock players modes."))
      public static class BEDROCK {

        @Comment({
            @CommentValue("Should the proxy use these checks?"),
            @CommentValue("If disabled, the proxy will never connect the player to the filter and will"
                + " never be able to determine if the server is under bot attack.")
        })
        public boolean ENABLED = true;

        @NewLine
        @Comment(@CommentValue("How much time the player will be in-check 1000ms = 1s (Less = better)"))
        public int TIME_OUT = 30000;

        /**
         * Bedrock defaults name no fall template, only nickname and fast-empty.
         */
        @NewLine
        @CollectionType(ArrayList.class)
        @Comment({
            @CommentValue("Normal mode configuration."),
            @CommentValue("If the attack was not detected, then the proxy uses this mode.")
        })
        public List<String> NORMAL = Arrays.asList("nickname", "fast-empty");

        /**
         * Same two names as NORMAL, so both Bedrock lists select identical checks by default.
         */
        @NewLine
        @CollectionType(ArrayList.class)
        @Comment({
            @CommentValue("On attack mode configuration."),
            @CommentValue("If the proxy has detected an attack, then it uses this mode.")
        })
        public List<String> ON_ATTACK = Arrays.asList("nickname", "fast-empty");

        @NewLine
        @MapType(LinkedHashMap.class)
        @Comment({
            @CommentValue("Configuration for custom modes."),
            @CommentValue("These modes are only used when the custom mode is enabled with the /antibot"
                + " toggle custom command."),
            @CommentValue("With the /antibot check custom command, you can specify one of these modes so"
                + " that it will be used later when the custom mode is switched.")
        })
        public Map<String, List<String>> CUSTOM = new LinkedHashMap<>();

        {
          // The Bedrock example uses fast-empty, a key of the empty-template map, in an immutable
          // one-element list.
          this.CUSTOM.put("example", Collections.singletonList("fast-empty"));
        }
      }
    }

    /**
     * Three numbers tied together by the texts below: a count of players within a window, the
     * window length and how long protection lasts.
     */
    @NewLine
    @Comment(@CommentValue("Configuration for bot attack detection"))
    public static class BOT_ATTACK_DETECTION {

      @Comment({
          @CommentValue("This function turns on the under attack mode if more players than this value have"
              + " connected to the filter for a certain amount of time."),
          @CommentValue("This depends on your server, more traffic = more threshold limit.")
      })
      public int BOT_THRESHOLD = 30;

      /**
       * 60 * 1000 = 60000 ms, one minute.
       */
      @NewLine
      @Comment(@CommentValue("How long should it take before checking if the server is under attack in"
          + " order to reset the bot counter or continue to consider the server under attack."
          + " In milliseconds 1 sec = 1000"))
      public int BOT_THRESHOLD_TIME = 60 * 1000;

      /**
       * 2 * 60 * 1000 = 120000 ms, two minutes, twice the default window above.
       */
      @NewLine
      @Comment(@CommentValue("How long is the protection active? In milliseconds 1 sec = 1000"))
      public int BOT_PROTECTION_TIME = 2 * 60 * 1000;
    }

    /**
     * Encoded as -1, 0 or 1 like the MODE fields of the ping and direct connection checks; the
     * default 1 selects the always case.
     */
    @NewLine
    @Comment({
        @CommentValue("When to ask players to rejoin after a successful check?"),
        @CommentValue("-1 - Disabled"),
        @CommentValue("0 - Just in a bot attack (Warning! Some plugins, such as FastLogin, listen to the"
            + " PreLoginEvent,"),
        @CommentValue("because of this, they themselves can detect a bot attack before NullCordX and"
            + " prevent it,"),
        @CommentValue("which is why NullCordX may not detect it in time.)"),
        @CommentValue("1 - Always"),
        @CommentValue(""),
        @CommentValue("Using this function, you can potentially increase performance, since when"
            + " connecting to a filter,"),
        @CommentValue("the proxy will not fire such events as LoginEvent and PreLoginEvent, because the"
            + " player will still"),
        @CommentValue("be kicked at the end of the check and there is no point in continuing the login"
            + " process."),
        @CommentValue("Also, if online-mode is enabled in the bungee settings, the proxy will not"
            + " authorize premium players from mojang servers,"),
        @CommentValue("since the player connects as a non-premium player, which means during bot"
            + " attacks, you will not receive a ratelimit from mojang servers.")
    })
    public int REJOIN_AFTER_CHECK = 1;

    public BOT_ATTACK_DETECTION BOT_ATTACK_DETECTION = new BOT_ATTACK_DETECTION();

    public MODES_TEMPLATES MODES_TEMPLATE = new MODES_TEMPLATES();

    @NewLine
    @Comment({
        @CommentValue("Configuration for modes templates"),
        @CommentValue(""),

        @CommentValue("Mode templates provide a convenient way to create different templates with"
            + " different settings."),
        @CommentValue("Each template has its own type. For now, here is the list of templates:"),
        @CommentValue(""),

        @CommentValue("empty - There will be no checks, the player will be on the filter for some time."),
        @CommentValue(""),

        @CommentValue("fall - Checking the player for the correct (vanilla) handling of falling from"
            + " a height."),
        @CommentValue("Useful because the attacker needs to handle a fall from a height correctly in"
            + " order to pass the check."),
        @CommentValue(""),

        @CommentValue("hand-captcha - Shows the player a captcha to be solved. Helps a lot from any bots,"
            + " since the attacker needs more computing power to solve it very quickly."),
        @CommentValue(""),

        @CommentValue("animated-hand-captcha - Exactly the same captcha, except for the animated "
            + "background. Not recommended for"),
        @CommentValue("use in 'on-attack' mode, as it can consume a lot of traffic during an attack."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it directly depends "
            + "on the number of frames in the gif file."),
        @CommentValue(""),

        @CommentValue("framed-captcha - Captcha based on the frames in which the maps are placed and "
            + "represent the whole image."),
        @CommentValue("The player can rotate it. It is much more difficult for an attacker to solve "
            + "it, especially if some parts of the image were initially rotated in a different direction"
            + " from the generator."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it "
            + "directly depends on the number of frames configured in captcha.yml."),
        @CommentValue(""),

        @CommentValue("animated-framed-captcha - Exactly the same framed captcha, except for the "
            + "animated background."),
        @CommentValue("Warning! Do not use a huge number of animation frames and a high refresh rate,"
            + " otherwise it will greatly affect the server traffic!"),
        @CommentValue(""),

        @CommentValue("framed-puzzle - It is a set of images rotated in different directions. "
            + "The player needs to rotate them to the correct position to get the whole image."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it directly depends on the number "
            + "of frames configured in captcha.yml."),
        @CommentValue(""),

        @CommentValue("animated-framed-puzzle - Exactly the same framed puzzle, except for the "
            + "animated background."),
        @CommentValue("Warning! Do not use a huge number of animation frames and a high refresh rate,"
            + " otherwise it will greatly affect the server traffic!"),
        @CommentValue(""),

        @CommentValue("pick-captcha - Captcha where you need to click on the images where the "
            + "specified abstract object is shown and if they are no longer there, "
            + "then enter any text in the chat."),
        @CommentValue("It is very similar to re\u0421aptcha or hCaptcha where you have to click on traffic lights."),
        @CommentValue("Warning! This captcha can use a lot of RAM, it directly depends on the number "
            + "of frames configured in captcha.yml."),
        @CommentValue(""),

        @CommentValue("fall-and-hand-captcha - A mix of fall and hand-captcha check. "
            + "Both checks are performed at the same time."),
        @CommentValue(""),

        @CommentValue("fall-and-animated-hand-captcha - A mix of fall and animated-hand-captcha check. "
            + "Both checks are performed at the same time."),
        @CommentValue(""),

        @CommentValue("fall-and-proxy - A mix of fall and proxy check. "
            + "Both checks are performed at the same time."),
        @CommentValue(""),

        @CommentValue("country - Checking the IP address to see if it belongs to the country."),
        @CommentValue(""),

        @CommentValue("asn - Checking the IP address to see if it belongs to the ASN."),
        @CommentValue(""),

        @CommentValue("proxy - Checking the ip address for belonging to a proxy or vpn."),
        @CommentValue(""),

        @CommentValue("nickname - Checking a nickname for a forbidden sequence of characters."),
        @CommentValue(""),

        @CommentValue("Each mode has its own custom name, you can add and name as many modes as you like."),
        @CommentValue("By default, the name of a configurable modes is equal to its type,"
            + " however, you can change this to your liking."),
        @CommentValue(""),

        @CommentValue("If you have any questions about how it works feel free to ask on Discord.")
    })
    public static class MODES_TEMPLATES {
      // The map key is the template name that the mode lists and condition overrides spell; the
      // value holds its settings. empty keeps the 5000 ms default and fast-empty is built with
      // 1000 ms, so the second keeps a player on the filter for one second instead of five.
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for empty check mode templates"),
          @CommentValue(""),
          @CommentValue("max-check-time - How many milliseconds the player must be in the check before "
              + "the check ends automatically")
      })
      public Map<String, EMPTY_CHECK_TEMPLATE> EMPTY_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.EMPTY_CHECK_TEMPLATES.put("empty", new EMPTY_CHECK_TEMPLATE());
        // The int constructor overrides only MAX_CHECK_TIME.
        this.EMPTY_CHECK_TEMPLATES.put("fast-empty", new EMPTY_CHECK_TEMPLATE(1000));
      }

      // max-check-time here counts ticks: the default 300 ticks × 50 ms = 15000 ms, fifteen
      // seconds.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for fall check mode templates"),
          @CommentValue(""),
          @CommentValue("max-check-time - How long should the check last before it ends in ticks "
              + "(1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),

          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?")
      })
      public Map<String, FALL_CHECK_TEMPLATE> FALL_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.FALL_CHECK_TEMPLATES.put("fall", new FALL_CHECK_TEMPLATE());
        // Arguments are positional: max-check-time 100 ticks (100 × 50 ms = 5 s), spawn-height
        // 200, min-height-reset 140, platform enabled, platform heights 170 to 190. The platform
        // band lies between the spawn height and the reset height. Five of the six parameters are
        // ints, so swapping two of them still compiles and silently changes the template.
        this.FALL_CHECK_TEMPLATES.put("fast-fall", new FALL_CHECK_TEMPLATE(
            100, 200, 140, true, 170, 190));
        // Same numbers as fast-fall but a separate instance under its own key, which
        // CONDITION_CHECKS_OVERRIDE names, so its success and failure routing can be overridden
        // without touching fast-fall.
        this.FALL_CHECK_TEMPLATES.put("on-successful-fast-fall", new FALL_CHECK_TEMPLATE(
            100, 200, 140, true, 170, 190));
        // Platform disabled, with both platform heights set to 0; the reset height is 40, so the
        // drop from the spawn height of 200 spans 160 blocks, and the time limit is 100 ticks,
        // five seconds.
        this.FALL_CHECK_TEMPLATES.put("fast-fall-no-hit", new FALL_CHECK_TEMPLATE(100,
            200, 40, false, 0, 0));
      }

      // The hand, animated-hand, framed, animated-framed and pick captcha maps each start with one
      // default CAPTCHA_CHECK_TEMPLATE, three attempts and one required solve, under a key equal
      // to its check type.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for hand-captcha check mode templates"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?")
      })
      public Map<String, CAPTCHA_CHECK_TEMPLATE> HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.HAND_CAPTCHA_CHECK_TEMPLATES.put("hand-captcha", new CAPTCHA_CHECK_TEMPLATE());
      }

      // Holds its own template instance, separate from the hand-captcha one, so editing one map's
      // attempts leaves the other unchanged.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for animated-hand-captcha check mode templates"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?")
      })
      public Map<String, CAPTCHA_CHECK_TEMPLATE> ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES.put("animated-hand-captcha", new CAPTCHA_CHECK_TEMPLATE());
      }

      // framed-captcha is also the failure target named twice in CONDITION_CHECKS_OVERRIDE;
      // renaming or removing this key leaves those references pointing at a name that no longer
      // exists.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for framed-captcha check mode templates"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?")
      })
      public Map<String, CAPTCHA_CHECK_TEMPLATE> FRAMED_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.FRAMED_CAPTCHA_CHECK_TEMPLATES.put("framed-captcha", new CAPTCHA_CHECK_TEMPLATE());
      }

      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for animated-framed-captcha check mode templates"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?")
      })
      public Map<String, CAPTCHA_CHECK_TEMPLATE> ANIMATED_FRAMED_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.ANIMATED_FRAMED_CAPTCHA_CHECK_TEMPLATES.put("animated-framed-captcha", new CAPTCHA_CHECK_TEMPLATE());
      }

      // Uses PUZZLE_CAPTCHA_CHECK_TEMPLATE, whose default allows one attempt rather than three and
      // adds complete-on-chat, set to true.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({@CommentValue("Configuration for framed-puzzle check mode templates"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?"),
          @CommentValue("complete-on-chat - Should the check only end when the player enters "
              + "any text into the chat?")
      })
      public Map<String, PUZZLE_CAPTCHA_CHECK_TEMPLATE> FRAMED_PUZZLE_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.FRAMED_PUZZLE_CHECK_TEMPLATES.put("framed-puzzle", new PUZZLE_CAPTCHA_CHECK_TEMPLATE());
      }

      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for animated-framed-puzzle check mode templates"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?"),
          @CommentValue("complete-on-chat - Should the check only end when the player enters "
              + "any text into the chat?")
      })
      public Map<String, PUZZLE_CAPTCHA_CHECK_TEMPLATE> ANIMATED_FRAMED_PUZZLE_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.ANIMATED_FRAMED_PUZZLE_CHECK_TEMPLATES.put("animated-framed-puzzle", new PUZZLE_CAPTCHA_CHECK_TEMPLATE());
      }

      // pick-captcha gets a default CAPTCHA_CHECK_TEMPLATE; its comment text lists only attempts
      // and solves, matching that type's two fields.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for pick-captcha check mode templates"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?")
      })
      public Map<String, CAPTCHA_CHECK_TEMPLATE> PICK_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.PICK_CAPTCHA_CHECK_TEMPLATES.put("pick-captcha", new CAPTCHA_CHECK_TEMPLATE());
      }

      // The combined template type carries the six fall fields followed by the two captcha fields,
      // and its defaults equal those of FALL_CHECK_TEMPLATE and CAPTCHA_CHECK_TEMPLATE.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for fall-and-hand-captcha check mode templates"),
          @CommentValue(""),
          @CommentValue("max-check-time - How long should the check last before it ends in ticks "
              + "(1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),
          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?")
      })
      public Map<String, FALL_AND_CAPTCHA_TEMPLATE> FALL_AND_HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.FALL_AND_HAND_CAPTCHA_CHECK_TEMPLATES.put("fall-and-hand-captcha", new FALL_AND_CAPTCHA_TEMPLATE());
      }

      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for fall-and-animated-hand-captcha check mode templates"),
          @CommentValue(""),
          @CommentValue("max-check-time - How long should the check last before it ends in ticks "
              + "(1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),
          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?"),
          @CommentValue(""),
          @CommentValue("max-attempts - How many attempts will a player have to enter a captcha before "
              + "they get kicked?"),
          @CommentValue("max-solves - At least how many times must a player enter the captcha correctly "
              + "to complete the check?")
      })
      public Map<String, FALL_AND_CAPTCHA_TEMPLATE> FALL_AND_ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.FALL_AND_ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES.put("fall-and-animated-hand-captcha", new FALL_AND_CAPTCHA_TEMPLATE());
      }

      // FALL_AND_PROXY_TEMPLATE has exactly the six fall fields and no proxy-specific ones.
      @NewLine
      @MapType(LinkedHashMap.class)
      @Comment({
          @CommentValue("Configuration for fall-and-proxy check mode templates"),
          @CommentValue(""),
          @CommentValue("max-check-time - How long should the check last before it ends in ticks "
              + "(1 tick == 50 ms)"),
          @CommentValue("spawn-height - At what height to spawn the player"),
          @CommentValue("min-height-reset - From what height to automatically teleport the player back"),
          @CommentValue("hit-platform-enabled - Whether to use an advanced fall validation platform"),
          @CommentValue("hit-platform-min-height - What is the minimum platform height?"),
          @CommentValue("hit-platform-max-height - What is the maximum platform height?")
      })
      public Map<String, FALL_AND_PROXY_TEMPLATE> FALL_AND_PROXY_CHECK_TEMPLATES = new LinkedHashMap<>();

      {
        this.FALL_AND_PROXY_CHECK_TEMPLATES.put("fall-and-proxy", new FALL_AND_PROXY_TEMPLATE());
        // Same positional values as fast-fall: 100 ticks, spawn 200, reset 140, platform between
        // 170 and 190.
        this.FALL_AND_PROXY_CHECK_TEMPLATES.put("fast-fall-and-proxy", new FALL_AND_PROXY_TEMPLATE(
            100, 200, 140, true, 170, 190));
      }

      // Country, ASN, proxy and nickname templates have no per-template settings, so they are
      // plain name lists, and their settings sit in the limiter sections of ANTIBOT.
      // country-with-condition is the key that CONDITION_CHECKS_OVERRIDE routes from.
      @CollectionType(ArrayList.class)
      public List<String> COUNTRY_CHECK_TEMPLATES = Arrays.asList("country", "country-with-condition");

      // Collections.singletonList is immutable; the CollectionType mark asks for an ArrayList when
      // loaded, as for the lists around it.
      @CollectionType(ArrayList.class)
      public List<String> ASN_CHECK_TEMPLATES = Collections.singletonList("asn");

      @CollectionType(ArrayList.class)
      public List<String> PROXY_CHECK_TEMPLATE = Collections.singletonList("proxy");

      @CollectionType(ArrayList.class)
      public List<String> NICKNAME_CHECK_TEMPLATE = Collections.singletonList("nickname");

      // Both constructors are used above: the no-argument one keeps the 5000 ms default and the
      // int one serves fast-empty.
      public static class EMPTY_CHECK_TEMPLATE {

        public EMPTY_CHECK_TEMPLATE() {
        }

        /**
         * Field initializers run after the implicit super call and before this body, even though
         * the field is declared further down, so the assignment here wins: new
         * EMPTY_CHECK_TEMPLATE(1000) ends with 1000.
         */
        public EMPTY_CHECK_TEMPLATE(int MAX_CHECK_TIME) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
        }

        /**
         * Milliseconds, unlike the tick-based max-check-time of the fall templates: 5000 ms is
         * five seconds.
         */
        public int MAX_CHECK_TIME = 5000;
      }

      // Constructor parameters follow the key order in the fall section text: max-check-time,
      // spawn-height, min-height-reset, hit-platform-enabled, then the minimum and maximum
      // platform heights.
      public static class FALL_CHECK_TEMPLATE {

        public FALL_CHECK_TEMPLATE() {
        }

        public FALL_CHECK_TEMPLATE(int MAX_CHECK_TIME, int SPAWN_HEIGHT, int MIN_HEIGHT_RESET,
            boolean HIT_PLATFORM_ENABLED, int HIT_PLATFORM_MIN_HEIGHT, int HIT_PLATFORM_MAX_HEIGHT) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
          this.SPAWN_HEIGHT = SPAWN_HEIGHT;
          this.MIN_HEIGHT_RESET = MIN_HEIGHT_RESET;
          this.HIT_PLATFORM_ENABLED = HIT_PLATFORM_ENABLED;
          this.HIT_PLATFORM_MIN_HEIGHT = HIT_PLATFORM_MIN_HEIGHT;
          this.HIT_PLATFORM_MAX_HEIGHT = HIT_PLATFORM_MAX_HEIGHT;
        }

        /**
         * 300 ticks at 50 ms each is 15 seconds.
         */
        public int MAX_CHECK_TIME = 300;

        public int SPAWN_HEIGHT = 200;

        /**
         * With the spawn height of 200, a reset height of 40 allows a 160-block fall before the
         * player is sent back.
         */
        public int MIN_HEIGHT_RESET = 40;

        public boolean HIT_PLATFORM_ENABLED = true;

        /**
         * Together the defaults give a platform band from 60 to 190, starting 20 above the reset
         * height and ending 10 below the spawn height. Nothing in this class checks that min is
         * below max or that the band lies between reset and spawn, so the constructor takes any
         * pair.
         */
        public int HIT_PLATFORM_MIN_HEIGHT = 60;
        public int HIT_PLATFORM_MAX_HEIGHT = 190;
      }

      // Adds COMPLETE_ON_CHAT to the captcha pair and defaults MAX_ATTEMPTS to 1 instead of the 3
      // used by CAPTCHA_CHECK_TEMPLATE.
      public static class PUZZLE_CAPTCHA_CHECK_TEMPLATE {

        public PUZZLE_CAPTCHA_CHECK_TEMPLATE() {
        }

        public PUZZLE_CAPTCHA_CHECK_TEMPLATE(int MAX_ATTEMPTS, int MAX_SOLVES, boolean COMPLETE_ON_CHAT) {
          this.MAX_ATTEMPTS = MAX_ATTEMPTS;
          this.MAX_SOLVES = MAX_SOLVES;
          this.COMPLETE_ON_CHAT = COMPLETE_ON_CHAT;
        }

        public int MAX_ATTEMPTS = 1;

        public int MAX_SOLVES = 1;

        public boolean COMPLETE_ON_CHAT = true;
      }

      // Two-field template shared by five captcha maps; the no-argument constructor keeps three
      // attempts and one solve.
      public static class CAPTCHA_CHECK_TEMPLATE {

        public CAPTCHA_CHECK_TEMPLATE() {
        }

        public CAPTCHA_CHECK_TEMPLATE(int MAX_ATTEMPTS, int MAX_SOLVES) {
          this.MAX_ATTEMPTS = MAX_ATTEMPTS;
          this.MAX_SOLVES = MAX_SOLVES;
        }

        public int MAX_ATTEMPTS = 3;

        public int MAX_SOLVES = 1;
      }

      // Eight positional parameters: the six fall values in the same order as FALL_CHECK_TEMPLATE,
      // then MAX_ATTEMPTS and MAX_SOLVES; seven of them are ints, so argument order has to be
      // checked by hand.
      public static class FALL_AND_CAPTCHA_TEMPLATE {

        public FALL_AND_CAPTCHA_TEMPLATE() {
        }

        public FALL_AND_CAPTCHA_TEMPLATE(int MAX_CHECK_TIME, int SPAWN_HEIGHT, int MIN_HEIGHT_RESET,
            boolean HIT_PLATFORM_ENABLED, int HIT_PLATFORM_MIN_HEIGHT, int HIT_PLATFORM_MAX_HEIGHT,
            int MAX_ATTEMPTS, int MAX_SOLVES) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
          this.SPAWN_HEIGHT = SPAWN_HEIGHT;
          this.MIN_HEIGHT_RESET = MIN_HEIGHT_RESET;
          this.HIT_PLATFORM_ENABLED = HIT_PLATFORM_ENABLED;
          this.HIT_PLATFORM_MIN_HEIGHT = HIT_PLATFORM_MIN_HEIGHT;
          this.HIT_PLATFORM_MAX_HEIGHT = HIT_PLATFORM_MAX_HEIGHT;
          this.MAX_ATTEMPTS = MAX_ATTEMPTS;
          this.MAX_SOLVES = MAX_SOLVES;
        }

        /**
         * Default values repeat those of FALL_CHECK_TEMPLATE and CAPTCHA_CHECK_TEMPLATE field for
         * field, so a change to either class's defaults is not picked up here.
         */
        public int MAX_CHECK_TIME = 300;

        public int SPAWN_HEIGHT = 200;

        public int MIN_HEIGHT_RESET = 40;

        public boolean HIT_PLATFORM_ENABLED = true;

        public int HIT_PLATFORM_MIN_HEIGHT = 60;
        public int HIT_PLATFORM_MAX_HEIGHT = 190;

        public int MAX_ATTEMPTS = 3;

        public int MAX_SOLVES = 1;
      }

      // Same six fields and parameter order as FALL_CHECK_TEMPLATE, as a separate type for the
      // fall-and-proxy map.
      public static class FALL_AND_PROXY_TEMPLATE {

        public FALL_AND_PROXY_TEMPLATE() {
        }

        public FALL_AND_PROXY_TEMPLATE(int MAX_CHECK_TIME, int SPAWN_HEIGHT, int MIN_HEIGHT_RESET,
            boolean HIT_PLATFORM_ENABLED, int HIT_PLATFORM_MIN_HEIGHT, int HIT_PLATFORM_MAX_HEIGHT) {
          this.MAX_CHECK_TIME = MAX_CHECK_TIME;
          this.SPAWN_HEIGHT = SPAWN_HEIGHT;
          this.MIN_HEIGHT_RESET = MIN_HEIGHT_RESET;
          this.HIT_PLATFORM_ENABLED = HIT_PLATFORM_ENABLED;
          this.HIT_PLATFORM_MIN_HEIGHT = HIT_PLATFORM_MIN_HEIGHT;
          this.HIT_PLATFORM_MAX_HEIGHT = HIT_PLATFORM_MAX_HEIGHT;
        }

        public int MAX_CHECK_TIME = 300;

        public int SPAWN_HEIGHT = 200;

        public int MIN_HEIGHT_RESET = 40;

        public boolean HIT_PLATFORM_ENABLED = true;

        public int HIT_PLATFORM_MIN_HEIGHT = 60;
        public int HIT_PLATFORM_MAX_HEIGHT = 190;
      }
    }

    /**
     * Lombok generates a constructor taking all four fields in declaration order, a no-argument
     * constructor that keeps the defaults below, and equals and hashCode over all four fields.
     * Reordering the fields reorders the generated parameters, and since two are Strings and two
     * are booleans, the calls in the initializer block further down would still compile with their
     * meaning swapped.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    public static class CONDITION_CHECK {
      /**
       * The first three defaults, next, kick and true, match those listed in the override section
       * text.
       */
      public String IF_SUCCESS = "next";
      public String IF_FAILED = "kick";
      public boolean CHECK_PING_ON_COMPLETE = true;
      public boolean RESET_PING_ON_COMPLETE = true;
    }

    /**
     * Each key must equal a template name from MODES_TEMPLATES, and each string in the values is
     * next, finish, kick or another template name, per the text below; an entry here overrides the
     * default CONDITION_CHECK for that template.
     */
    @NewLine
    @MapType(LinkedHashMap.class)
    @Comment({
        @CommentValue("Configuration for condition check override."),
        @CommentValue(""),

        @CommentValue("The name of the check must be the name of the template."),
        @CommentValue("By default, all templates have the following conditions:"),
        @CommentValue("if-success: next"),
        @CommentValue("if-failed: kick"),
        @CommentValue("check-ping-on-complete: true"),
        @CommentValue("But you can override the behavior for each template."),
        @CommentValue(""),

        @CommentValue("Available conditions:"),
        @CommentValue("next - The next check will be done."
            + " If there is no next check, the player will successfully check for a bot."),
        @CommentValue("finish - Instantly complete the check for the bot."),
        @CommentValue("kick - Instantly kick a player. The kick message will be unknown if the player"
            + " was kicked while successfully passing one of the checks."),
        @CommentValue("Any other name - The name of the check template."
            + " The new specified check will start. This will allow the"
            + " check to be performed in any order other than next."),
        @CommentValue(""),
        @CommentValue("Other settings:"),
        @CommentValue("check-ping-on-complete - Should a ping check be performed after the check has "
            + "been completed?"),
        @CommentValue("It may be useful to avoid checking ping after quick checks such as asn or country,"
            + " since the ping result may not be accurate."),

        @CommentValue("reset-ping-on-complete - Should the proxy reset the current ping state every time"
            + " this check completes?")

    })
    public Map<String, CONDITION_CHECK> CONDITION_CHECKS_OVERRIDE = new LinkedHashMap<>();

    {
      // Routing trace: country-with-condition passes and starts on-successful-fast-fall; that
      // passes and the check finishes. A failure at either step starts framed-captcha instead of
      // kicking. Both entries keep ping checking and ping reset on completion.
      this.CONDITION_CHECKS_OVERRIDE.put("country-with-condition", new CONDITION_CHECK(
          "on-successful-fast-fall", "framed-captcha", true, true
      ));

      // Using finish rather than next ends the check as soon as this fall template succeeds,
      // whatever else the mode list holds.
      this.CONDITION_CHECKS_OVERRIDE.put("on-successful-fast-fall", new CONDITION_CHECK(
          "finish", "framed-captcha", true, true
      ));
    }

    public COUNTRY_LIMITER_CHECK COUNTRY_LIMITER_CHECK = new COUNTRY_LIMITER_CHECK();

    public ASN_LIMITER_CHECK ASN_LIMITER_CHECK = new ASN_LIMITER_CHECK();

    public ANTI_PROXY_CHECK ANTI_PROXY_CHECK = new ANTI_PROXY_CHECK();

    public NICKNAME_LIMITER_CHECK NICKNAME_LIMITER_CHECK = new NICKNAME_LIMITER_CHECK();

    public UNSTABLE_PING_CHECK UNSTABLE_PING_CHECK = new UNSTABLE_PING_CHECK();

    public DIRECT_CONNECTION_CHECK DIRECT_CONNECTION_CHECK = new DIRECT_CONNECTION_CHECK();

    public DIMENSION DIMENSION = new DIMENSION();

    @NewLine
    @Comment({
        @CommentValue("Configuration for country limiter."),
        @CommentValue(""),

        @CommentValue("For this function to work you need to add 'country' template name to modes."),
        @CommentValue("For example add 'country' to 'on-attack' mode to the very end"
            + " so to make this check work after the others.")
    })
    public static class COUNTRY_LIMITER_CHECK {

      // Defaults to false here and in the ASN section, but to true in the proxy section.
      @Comment({
          @CommentValue("Whether to use a fast cache check at the moment when"
              + " the player is just connecting to the server?"),
          @CommentValue("Allows you to block the address before the player connects to the filter.")
      })
      public boolean USE_FAST_CACHE_CHECK = false;

      // 24 * 60 * 60 * 1000 = 86,400,000 ms. The int type holds at most 2,147,483,647 ms, just
      // under 25 days, so longer cache times do not fit this field.
      @NewLine
      @Comment(@CommentValue("How long will the result of the check be cached in milliseconds?"))
      public int MAX_CACHE_TIME = 24 * 60 * 60 * 1000; // 1 day

      // Three units sit side by side in this section: database age in days, the refresh check in
      // minutes and the download timeout in milliseconds (15 * 1000 = 15000 ms, fifteen seconds).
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
      public int DOWNLOAD_CONNECTION_TIMEOUT = 15 * 1000;

      @NewLine
      @Comment({
          @CommentValue("Key for downloading the MaxMind database."),
          @CommentValue("By default, our private key is used, but if for some reason it does not work,"
              + " you need to register your own key for use. We recommend doing this.")
      })
      public String LICENSE_KEY = "YOUR_LICENSE_KEY";

      // Two literals joined at compile time into one address; its query part holds a %license_key%
      // token named after LICENSE_KEY above.
      @NewLine
      @Comment({
          @CommentValue("Where should the proxy download the country database from?"),
          @CommentValue("By default, the database is downloaded from the official MaxMind server")
      })
      public String DATABASE_DOWNLOAD_URL = "https://download.maxmind.com/app/geoip_download?"
          + "edition_id=GeoLite2-Country&license_key=%license_key%&suffix=tar.gz";

      // With true, the listed countries are the allowed ones; the ASN section defaults to false,
      // the opposite sense.
      @NewLine
      @Comment({
          @CommentValue("What type of whitelist to use?"),
          @CommentValue("true - All countries that are not listed are blocked"),
          @CommentValue("false - All countries that are listed are blocked")
      })
      public boolean WHITELIST = true;

      // Arrays.asList gives a fixed-size list, so entries can be replaced in place but not added
      // or removed; the CollectionType mark asks for an ArrayList on load.
      @NewLine
      @CollectionType(ArrayList.class)
      @Comment({
          @CommentValue("Which countries should be used for verification?"),
          @CommentValue("The name of the indicated countries must be according to the international standard."),
          @CommentValue("More on wikipedia https://en.wikipedia.org/wiki/List_of_ISO_3166_country_codes")
      })
      public List<String> COUNTRIES = Arrays.asList("ES", "EN", "US");

      @NewLine
      @Comment(@CommentValue("What IP addresses should be ignored?"))
      public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList(
              "127.0.0.1/24",
              "172.18.0.1/24"
          )
      );

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the country was blacklisted?"))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;

      // -1 means one thread per processor core, per the text; other values are thread counts as
      // given.
      @NewLine
      @Comment({
          @CommentValue("How many threads to use for concurrent database access?"),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = -1;
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for asn limiter."),
        @CommentValue(""),

        @CommentValue("For this function to work you need to add 'asn' template name to modes."),
        @CommentValue("For example add 'asn' to 'on-attack' mode to the very end"
            + " so to make this check work after the others.")
    })
    public static class ASN_LIMITER_CHECK {

      @Comment({
          @CommentValue("Whether to use a fast cache check at the moment when"
              + " the player is just connecting to the server?"),
          @CommentValue("Allows you to block the address before the player connects to the filter.")
      })
      public boolean USE_FAST_CACHE_CHECK = false;

      @NewLine
      @Comment(@CommentValue("How long will the result of the check be cached in milliseconds?"))
      public int MAX_CACHE_TIME = 24 * 60 * 60 * 1000; // 1 day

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
      public int DOWNLOAD_CONNECTION_TIMEOUT = 15 * 1000;

      @NewLine
      @Comment({
          @CommentValue("Key for downloading the MaxMind database."),
          @CommentValue("By default, our private key is used, but if for some reason it does not work,"
              + " you need to register your own key for use. We recommend doing this.")
      })
      public String LICENSE_KEY = "YOUR_LICENSE_KEY";

      @NewLine
      @Comment({
          @CommentValue("Where should the proxy download the asn database from?"),
          @CommentValue("By default, the database is downloaded from the official MaxMind server")
      })
      public String DATABASE_DOWNLOAD_URL = "https://download.maxmind.com/app/geoip_download?"
          + "edition_id=GeoLite2-ASN&license_key=%license_key%&suffix=tar.gz";

      // Defaults to false, so the ASNS list is read as the set to block, the reverse of the
      // country section's true.
      @NewLine
      @Comment({
          @CommentValue("What type of whitelist to use?"),
          @CommentValue("true - All asns that are not listed are blocked"),
          @CommentValue("false - All asns that are listed are blocked")
      })
      public boolean WHITELIST = false;

      // Holds Integer values rather than strings, unlike the other lists in this file;
      // Arrays.asList makes the default fixed-size.
      @NewLine
      @CollectionType(ArrayList.class)
      @Comment(@CommentValue("Which asns should be used for verification?"))
      public List<Integer> ASNS = Arrays.asList(16276, 24940, 15169, 32934);

      @NewLine
      @Comment(@CommentValue("What IP addresses should be ignored?"))
      public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList(
              "127.0.0.1/24",
              "172.18.0.1/24"
          )
      );

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the asn was blacklisted?"))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;

      @NewLine
      @Comment({
          @CommentValue("How many threads to use for concurrent database access?"),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = -1;
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for anti proxy check."),
        @CommentValue(""),

        @CommentValue("For this function to work you need to add 'proxy' template name to modes."),
        @CommentValue("For example add 'proxy' to 'on-attack' mode to the very end"
            + " so to make this check work after the others.")
    })
    public static class ANTI_PROXY_CHECK {

      // The proxy section alone defaults this to true.
      @Comment({
          @CommentValue("Whether to use a fast cache check at the moment when"
              + " the player is just connecting to the server?"),
          @CommentValue("Allows you to block the address before the player connects to the filter.")
      })
      public boolean USE_FAST_CACHE_CHECK = true;

      @NewLine
      @Comment(@CommentValue("How long will the result of the check be cached in milliseconds?"))
      public int MAX_CACHE_TIME = 24 * 60 * 60 * 1000; // 1 day

      @NewLine
      @Comment(@CommentValue("What IP addresses should be ignored?"))
      public IpAddresses IGNORED_IPS = new IpAddresses(Arrays.asList(
              "127.0.0.1/24",
              "172.18.0.1/24"
          )
      );

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the service"
          + " detects it as a proxy?"))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;

      @NewLine
      @Comment({
          @CommentValue("If enabled and if an error occurs during validation,"
              + " the player will not be kicked and their ip address will be considered trusted."),
          @CommentValue("Can be useful if you have a rate-limit but want players"
              + " to be able to connect to the server anyway.")
      })
      public boolean DO_NOT_KICK_IF_ERROR = false;

      // Defaults to 1 here, while the database sections default to -1; the text links more threads
      // to more concurrent requests to the services.
      @NewLine
      @Comment({
          @CommentValue("How many concurrently open connections should be used to access services?"),
          @CommentValue("The more threads, the faster, in theory, the proxy will be able to check the "
              + "players, but on the other hand, due to the large number of requests,"
              + " services can restrict access (rate-limit) to you."),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = 1;

      public SERVICES SERVICES = new SERVICES();

      // The four service fields are declared in the order the section text says services are
      // tried, and only the first is enabled by default.
      @NewLine
      @Comment({
          @CommentValue("Configuration for services"),
          @CommentValue(""),
          @CommentValue("Here you can configure which services the proxy should connect to in order"
              + " to check the IP address for a VPN or proxy."),
          @CommentValue("If more than one type of service is enabled, the proxy will try to connect to"
              + " services according to the order below, and if any service detects the VPN or Proxy,"
              + " the player will be immediately kicked.")
      })
      public static class SERVICES {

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
              @CommentValue("Please note that this service allows you to access the api even "
                  + "if the key is not correct or is specified as 'YOUR_LICENSE_KEY'."),
              @CommentValue("However, in this case, the number of requests is limited.")
          })
          public String LICENSE_KEY = "YOUR_LICENSE_KEY";

          /**
           * Accepts 0 to 3 per the text; the default 1 asks for both a VPN and a proxy check.
           */
          @NewLine
          @Comment({
              @CommentValue("When the vpn flag is set to 0 no VPN check will be performed, "
                  + "only a proxy check."),
              @CommentValue("When the vpn flag is set to 1 we will perform a VPN check on the IP "
                  + "address in addition to a proxy check, any proxy determinations will be shown "
                  + "even if the address is also a VPN due to proxies being considered higher risk."),
              @CommentValue("When the vpn flag is set to 2 we will only perform a VPN check,"
                  + " no proxy check will be performed."),
              @CommentValue("When the vpn flag is set to 3 we will perform both a proxy and VPN check"
                  + " and both answers will be present in the result returned to you,"
                  + " this differs from where a proxy result overwrites the VPN result.")
          })
          public int VPN_MODE = 1;

          /**
           * A percentage on a 0 to 100 scale; the default is about two thirds.
           */
          @NewLine
          @Comment(@CommentValue("What risk in percent should an IP address have in order to"
              + " consider this address dangerous?"))
          public int RISK = 66;

          /**
           * 1000 ms, one second per request; each service section carries its own timeout field.
           */
          @NewLine
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request "
              + "to the service in milliseconds?"))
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

          /**
           * Takes -1, 1 or 2 per the text; the default -1 picks the first of them.
           */
          @NewLine
          @Comment({
              @CommentValue("What type of blocking to use?"),
              @CommentValue("-1 - Block non-residential IP (hosting provider, proxy, etc.)"
                  + " or non-residential & residential IP"),
              @CommentValue("1 - Block only non-residential IP"),
              @CommentValue("2 - Block only non-residential & residential IP")
          })
          public int BLOCK_TYPE = -1;

          @NewLine
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request "
              + "to the service in milliseconds?"))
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

          /**
           * Takes 1 to 4 per the text; the default 1 is the broadest of the listed options.
           */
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
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request "
              + "to the service in milliseconds?"))
          public int CONNECTION_TIMEOUT = 1000;
        }

        @NewLine
        @Comment(@CommentValue("Configuration for custom service"))
        public static class CUSTOM {

          @Comment(@CommentValue("Should the proxy use this service?"))
          public boolean ENABLED = false;

          /**
           * The %ip% token in the URL marks where the checked address goes, per the text.
           */
          @NewLine
          @Comment({
              @CommentValue("API url for the service."),
              @CommentValue("Available placeholders:"),
              @CommentValue("%ip% - ip address to check")
          })
          public String API_URL = "https://your-custom-api/ip/%ip%";

          /**
           * Each entry is a single string with a name and value separated by '='; the default
           * singletonList is immutable.
           */
          @NewLine
          @CollectionType(ArrayList.class)
          @Comment({
              @CommentValue("What http properties should be sent?"),
              @CommentValue("Available placeholders:"),
              @CommentValue("%ip% - ip address to check")
          })
          public List<String> REQUEST_PROPERTIES = Collections.singletonList("Accept-Encoding=UTF-8");

          /**
           * Treated as a regular expression, so the default VPN, which has no metacharacters,
           * matches those three letters anywhere in the response; characters such as . or | would
           * take their pattern meaning.
           */
          @NewLine
          @Comment({
              @CommentValue("What character sequence should be in the response to the request so that the "
                  + "proxy considers the IP address to belong to vpn?"),
              @CommentValue("You can use regular expressions here.")
          })
          public String DETECT_REGEX_PATTERN = "VPN";

          @NewLine
          @Comment(@CommentValue("What is the maximum time the proxy can spend on one request "
              + "to the service in milliseconds?"))
          public int CONNECTION_TIMEOUT = 1000;
        }
      }
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for nickname limiter check"),
        @CommentValue(""),

        @CommentValue("For this function to work you need to add 'nickname' template name to modes."),
        @CommentValue("For example add 'nickname' to 'on-attack' mode to the very end"
            + " so to make this check work after the others.")
    })
    public static class NICKNAME_LIMITER_CHECK {

      // Defaults to 1 thread; -1 means one per processor core, per the text.
      @Comment({
          @CommentValue("How many threads should be used to calculate the blacklisted nickname at"
              + " the same time?"),
          @CommentValue("Use -1 to use as many threads as the number of cores on the processor.")
      })
      public int THREAD_POOL_SIZE = 1;

      // The two literals join at compile time into one pattern of eight alternatives separated by
      // |. The trailing | at the end of the first part keeps its last name apart from the first
      // name of the second part; without it the two would fuse into a single alternative.
      @NewLine
      @CollectionType(ArrayList.class)
      @Comment(@CommentValue("List of blacklisted nicknames in the regex."))
      public List<String> PATTERNS = Collections.singletonList("mcstorm|mcdown|mcbot|theresa_bot|"
          + "dropbot|bebra_bot|mcspam|kingbot");
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for unstable ping check."),
        @CommentValue(""),

        @CommentValue("Checks the player's ping during the check,"
            + " if it is not stable then kicks the player.")
    })
    public static class UNSTABLE_PING_CHECK {

      // Same -1, 0, 1 encoding as DIRECT_CONNECTION_CHECK and REJOIN_AFTER_CHECK; the default 0
      // limits the check to bot attacks.
      @Comment({
          @CommentValue("When will the check work?"),
          @CommentValue("-1 - Never"),
          @CommentValue("0 - Just in a bot attack"),
          @CommentValue("1 - Always")
      })
      public int MODE = 0;

      // Types 1 and 2 compare an average ping with MAX_PING; type 3 compares each ping on its own,
      // per the text.
      @NewLine
      @Comment({
          @CommentValue("What type of ping check should the proxy use?"),
          @CommentValue("1 - Kick a player if his average ping is greater than the maximum at"
              + " the time he passed any check."),
          @CommentValue("2 - Kick a player if his average ping is greater than the maximum at"
              + " the time he passed last check."),
          @CommentValue("3 - Kick a player if at some point his ping becomes greater than the"
              + " maximum. (without checking average ping)")
      })
      public int TYPE = 1;

      // In milliseconds, the same unit as the advanced MAX_DIFFERENCE below.
      @NewLine
      @Comment(@CommentValue("What is the maximum allowed ping in milliseconds?"))
      public int MAX_PING = 350;

      public ADVANCED ADVANCED = new ADVANCED();

      @NewLine
      @Comment(@CommentValue("Configuration for advanced ping check"))
      public static class ADVANCED {

        /**
         * Off by default; its MAX_DIFFERENCE of 30 ms is a separate limit from MAX_PING.
         */
        @Comment({
            @CommentValue("Whether to use advanced ping check?"),
            @CommentValue("The proxy will compare the latency of receiving a packet from the host to"
                + " the latency of receiving a packet over the network."),
            @CommentValue("This may help against common proxy servers, however this check may falsely "
                + "trigger on players using mobile internet or poor quality internet."),
            @CommentValue("Warning! This check only works on Linux systems!")
        })
        public boolean ENABLED = false;

        @NewLine
        @Comment({
            @CommentValue("What is the maximum ping difference in milliseconds after which we consider"
                + " this connection as a proxy?"),
            @CommentValue("The lower the value, the stricter the check, "
                + "but if most players experience connection problems, "
                + "we recommend increasing the value or turning off this type of check.")
        })
        public int MAX_DIFFERENCE = 30;
      }
    }

    @NewLine
    @Comment({
        @CommentValue("Configuration for direct connection."),
        @CommentValue(""),

        @CommentValue("Will only allow a player to connect if they have pinged the server."
            + " Useful if the attacker is attacking with bots that never ping the server in the beginning."),
        @CommentValue("If you are using a reverse proxy, remember to disable this option"
            + " either will constantly ask for reconnect")
    })
    public static class DIRECT_CONNECTION_CHECK {

      @Comment({
          @CommentValue("When will the check work?"),
          @CommentValue("-1 - Never"),
          @CommentValue("0 - Just in a bot attack"),
          @CommentValue("1 - Always")
      })
      public int MODE = 0;

      // In seconds, unlike the millisecond cache times of the limiter sections: 12 s here against
      // 86,400,000 ms there.
      @NewLine
      @Comment(@CommentValue("How long does it take to clear the player's cache before they have to "
          + "ping the server again? In seconds."))
      public int CACHE_TIME = 12;

      @NewLine
      @Comment(@CommentValue("Should the proxy blacklist the IP address if the player didn't ping the server?"))
      public boolean BLACKLIST_ADDRESS_IF_DETECTED = false;
    }

    @NewLine
    @Comment(@CommentValue("Configuration for dimension of checking server"))
    public static class DIMENSION {

      @Comment({
          @CommentValue("What type of world dimension use?"),
          @CommentValue("0 - OVERWORLD"),
          @CommentValue("1 - THE_NETHER"),
          @CommentValue("2 - THE_END")
      })
      public int TYPE = 0;

      /**
       * At 20 ticks per second, 6000 ticks is 300 seconds; the default 0 is sunrise per the text.
       */
      @NewLine
      @Comment({
          @CommentValue("What time to use? In ticks. (20 tick = 1 second)"),
          @CommentValue("0 is sunrise, 6000 is noon, 12000 is sunset, and 18000 is midnight")
      })
      public int TIME = 0;

      @NewLine
      @Comment({
          @CommentValue("In what position in the inventory should the captcha map be."),
          @CommentValue("Slot positions https://wiki.vg/File:Inventory-slots.png"),
          @CommentValue("Warning! In version 1.8 there is no left hand (45 slot)")
      })
      public int CAPTCHA_SLOT = 36; // 45 - left hand; 36-44 - hot bar

      @NewLine
      @Comment({
          @CommentValue("How many empty chunks to send to the client?"),
          @CommentValue("0 - 1 chunk, 1 - 9 chunks, 2 - 16 chunks, 3 = 26 chunks and so on."),
          @CommentValue("Note that a client with the sodium mod will not be able to join"
              + " if only 1 chunk has been sent.")
      })
      public int CHUNK_EDGE_SIZE = 1;

      @NewLine
      @Comment(@CommentValue("Should the proxy send the player a levitation effect that will prevent "
          + "the player from moving up and down?"))
      public boolean LEVITATE_EFFECT = true;

      /**
       * The default 2 is Adventure in the list below.
       */
      @NewLine
      @Comment({
          @CommentValue("Which game mode to use?"),
          @CommentValue(""),
          @CommentValue("Available game modes:"),
          @CommentValue("0 - Survival"),
          @CommentValue("1 - Creative"),
          @CommentValue("2 - Adventure"),
          @CommentValue("3 - Spectator")
      })
      public int GAME_MODE = 2;

      @NewLine
      @Comment(@CommentValue("Should the client assume that he has connected to a server where "
          + "hardcore mode is enabled?"))
      public boolean HARDCORE_MODE = true;

      public PLAYER_LIST PLAYER_LIST = new PLAYER_LIST();

      @NewLine
      @Comment(@CommentValue("Configuration for player list"))
      public static class PLAYER_LIST {

        @Comment(@CommentValue("What nickname to use in the tablist?"))
        public String NAME = "NullCordX";

        @NewLine
        @Comment({
            // -1 is a marker for the missing connection icon rather than a ping in milliseconds.
            @CommentValue("What ping should this player have?"),
            @CommentValue("A value of -1 will display a missing connection icon.")
        })
        public int LATENCY = -1;
      }

      public LOCATION LOCATION = new LOCATION();

      @NewLine
      @Comment(@CommentValue("Configuration for spawn location"))
      public static class LOCATION {

        /**
         * Y equals the default spawn-height of 200 used by the fall templates, and 7.5 on X and Z
         * is the middle of block 7, since each block spans one unit.
         */
        public double X = 7.5;
        public double Y = 200;
        public double Z = 7.5;
      }

      public ITEM_FRAME ITEM_FRAME = new ITEM_FRAME();

      @NewLine
      @Comment(@CommentValue("Configuration for item frame interaction"))
      public static class ITEM_FRAME {

        /**
         * 150 ms minimum spacing between rotations; rotating faster counts toward
         * MAX_ROTATION_VIOLATIONS below, five by default.
         */
        @Comment(@CommentValue("What should be the delay between frame rotations? In milliseconds."))
        public int MAX_ROTATION_COOLDOWN = 150;

        @NewLine
        @Comment(@CommentValue("After how many quick attempts to rotate the frame to consider "
            + "the player a bot?"))
        public int MAX_ROTATION_VIOLATIONS = 5;

        /**
         * -1 sits outside the allowed 0.0 to 1.0 range and switches the check off; the type is
         * double so fractional thresholds such as 0.45 fit.
         */
        @NewLine
        @Comment({
            @CommentValue("WARNING! EXPERIMENTAL!"),
            @CommentValue("What is the threshold for checking the direction of view when interacting"
                + " with the frame in percent?"),
            @CommentValue("The higher the percentage, the stricter the checking "
                + "of the player's view direction."),
            @CommentValue("Only allowed values between 0.0 and 1.0."),
            @CommentValue("Recommended value is '0.45'"),
            @CommentValue("Use -1 to disable the check.")
        })
        public double PLAYER_DIRECTION_THRESHOLD = -1;
      }

      public ALLOWED_REGION ALLOWED_REGION = new ALLOWED_REGION();

      @NewLine
      @Comment(@CommentValue("Configuration for allowed region"))
      public static class ALLOWED_REGION {

        /**
         * Enabled by default with a 5 × 5 × 5 cuboid from the size fields below and up to 3
         * teleports.
         */
        @Comment({
            @CommentValue("Whether to enable allowed region?"),
            @CommentValue("Players who leave this area will be teleported back to spawn."),
            @CommentValue("It can be useful if for some reason players leave the spawn location "
                + "where the framed captcha can be located.")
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

      public MESSAGES MESSAGES = new MESSAGES();

      @NewLine
      @Comment(@CommentValue("Configuration for messages"))
      public static class MESSAGES {

        /**
         * Takes 0, 1 or 2; the default 1 is System.
         */
        @Comment({
            @CommentValue("What message type to use?"),
            @CommentValue("0 - Chat"),
            @CommentValue("1 - System"),
            @CommentValue("2 - ActionBar")
        })
        public int MESSAGE_TYPE = 1;

        /**
         * 2000 ms, two seconds between checking messages.
         */
        @NewLine
        @Comment(@CommentValue("How often to send checking messages in milliseconds?"))
        public int CHECKING_MESSAGES_DELAY = 2000;
      }
    }
  }

  /**
   * Stored on the root beside ANTIBOT as a long and not marked Transient, so it is written like
   * the other settings and records layout number 1.
   */
  public long CONFIG_VERSION = 1;
}
