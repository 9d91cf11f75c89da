/*
 * Holds the default chat and kick message texts, plus two numeric chat settings, as public mutable
 * fields grouped in the nested classes MESSAGES, CHAT and KICK. One shared static instance gives
 * access to them. The texts contain placeholders such as %prefix% and %nl%, and color codes
 * written with '&'.
 */
package net.caltano.nullcordx.config;

public class MessagesSettings extends ConfigurationWrapper {
    /**
     * Created once when the class loads, so every reader that goes through IMP sees the same
     * object and any change made to its fields.
     */
    @Ignore
    public final static MessagesSettings IMP = new MessagesSettings();

    /**
     * Declared without an initializer, so it holds null until something assigns it; the same holds
     * for the CHAT and KICK fields.
     */
    @Create
    public MESSAGES MESSAGES;

    @Comment({"Don't use '\\n', Use %nl%",
            "Before using HEX colors, use the '&' character. Example: &#9c9dff"})
    public static class MESSAGES {
        // Default text for the %prefix% placeholder that opens every message below.
        public String PREFIX = "&9&lNull&b&lCord&f&lX";

        @Create
        public CHAT CHAT;

        @Create
        public KICK KICK;

        public static class CHAT {
            public String CHECKING = "%prefix%&7>> &aWait for the verification to complete...";

            public String CHECKING_CAPTCHA = "%prefix%&7>> &aEnter the code of the frame in the chat.";

            public String CHECKING_FRAMED_CAPTCHA = "%prefix%&7>> &aRotate the frame to the correct position if need and then enter the code from the frame in the chat.";

            public String CHECKING_FRAMED_PUZZLE = "%prefix%&7>> &aSolve the puzzle by scrolling the frame in the right direction.";

            /**
             * The default of 2000 milliseconds means two seconds between checking messages.
             */
            @Comment("How often to send checking messages in milliseconds?")
            public int CHECKING_MESSAGES_DELAY = 2000;

            /**
             * The %s is a Java format specifier that takes the number of attempts left, for
             * example 2 gives "You have &a2 &cattempts left."
             */
            public String CHECKING_CAPTCHA_WRONG = "%prefix%&7>> &cYou entered the captcha incorrectly, please try again. &cYou have &a%s &cattempts left.";

            public String CHECKING_MORE_CAPTCHA = "%prefix%&7>> &aSolve the captcha again..";

            public String SUCCESSFULLY = "%prefix%&7>> &aVerification approved, enjoy your instance :).";

            /**
             * The default of 1 selects System in the list above.
             */
            @Comment({"What message type to use?",
                    "0 - Chat",
                    "1 - System",
                    "2 - ActionBar"})
            public int MESSAGE_TYPE = 1;
        }

        // Most kick texts use %nl%%nl% right after the prefix, which leaves a blank line below it.
        public static class KICK {
            public String MANY_CHECKS = "%prefix%%nl%%nl%&cSuspicious activity detected from your IP%nl%%nl%&6Please try again in 5 minutes.";

            public String NOT_PLAYER = "%prefix%%nl%%nl%&cYou failed the test, you can be a bot.%nl%&7&oIf not, try again.";

            public String COUNTRY = "%prefix%%nl%%nl%&cYour country is blocked from the server. (chat.example/invite)";

            public String BIG_PING = "%prefix%%nl%%nl%&cYou have a weird ping, try joining again in some minutes.";

            public String BIG_PACKET = "%prefix%%nl%%nl%&cIt seems you sent a big packet!";

            public String TO_MANY_PACKETS = "%prefix%%nl%%nl%&cLooks like you sent too many packets!";

            public String RELOADING = "%prefix%%nl%%nl%&aReloading..";

            public String DIRECT_CONNECTION = "%prefix%%nl%&cRefresh the server-list to join trough%n% mc.yourserver.com";

            public String BLACKLISTED_USERNAME = "%prefix%%nl%&cYour username is blacklisted!";

            public String SUCCESSFULLY = "%prefix%%nl%&aYou have successfully passed the verification, please rejoin to the server!";
        }
    }
}
