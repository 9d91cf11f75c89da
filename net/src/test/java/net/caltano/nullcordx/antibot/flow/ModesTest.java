package net.caltano.nullcordx.antibot.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.config.AntibotSettings;
import net.md_5.bungee.BungeeCord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console's toggle custom, check custom and trigger|untrigger: the normal, attack
 * and custom modes give a new user the first check of their own list, typed at the host's
 * console. A 1.20.3 client (765) takes its first check as soon as it logs in. With the filter only
 * on attack, a player let in may be cached as checked; players on check may count online.
 */
class ModesTest {

    private static List<String> told;
    private static NullCordXImpl nullCordX;
    private static MessagesSettings.MESSAGES.NULLCORDX messages;

    @BeforeAll
    static void start() throws Exception {
        nullCordX = ProxyTestSupport.startProxy(n -> {
            AntibotSettings.ANTIBOT.MODES.JAVA java = AntibotSettings.IMP.ANTIBOT.MODES.JAVA;
            java.NORMAL = List.of("fast-empty");
            java.ON_ATTACK = List.of("empty");
            java.CUSTOM = Map.of("example", List.of("fast-fall"), "second", List.of("fall"));
        });
        messages = nullCordX.getLanguageManager().getMessagesSettingsByLanguage(
                nullCordX.getLanguageManager().getDefaultLanguage()).MESSAGES.NULLCORDX;
        // Collects what the host's logger prints, which is where console command output lands.
        told = ProxyTestSupport.messages(BungeeCord.getInstance().getLogger());
    }

    /**
     * Clears earlier output, so the returned text holds only this command's replies.
     */
    private static String console(String command) {
        told.clear();
        BungeeCord.getInstance().getPluginManager().dispatchCommand(BungeeCord.getInstance().getConsole(), "nullcordx " + command);
        return String.join("\n", told);
    }

    private static String firstCheck(String ip, String name) throws Exception {
        LoginGateTest.login(new EmbeddedChannel[1], ip, 765, name);
        // Fails with a NullPointerException if the login did not put the user in the filter.
        return nullCordX.getUserManager().getCheckingUserByName(name).getCurrentChecking().getCheckingFactory().getName();
    }

    @Test
    void modesPickTheirListsAndCheckCustomSwitchesTheCustomOne() throws Exception {
        assertEquals("fast-empty", firstCheck("127.0.1.71", "Normal"));
        // Toggled again below, so later logins are back in normal mode.
        console("toggle bot");
        assertEquals("empty", firstCheck("127.0.1.72", "Attacked"));
        console("toggle bot");

        // The check placeholder is filled the way the command fills it, so the plain text can be
        // matched.
        assertTrue(console("check custom false nosuch").contains(messages.FAILED_FIND_CUSTOM_CHECK.replace("check", "nosuch").toPlainText()));
        assertTrue(console("check custom false second").contains(messages.CUSTOM_MODE_SET.replace("check", "second").toPlainText()));
        // chosen, but used only once custom mode is on
        assertEquals("fast-empty", firstCheck("127.0.1.73", "NotYet"));
        assertTrue(console("toggle custom").contains("custom"), told.toString());
        assertTrue(nullCordX.isCustomProtection());
        assertEquals("fall", firstCheck("127.0.1.74", "Custom"));
        // the bedrock list is switched on its own
        console("check custom true example");
        // Argument true selects the bedrock list, which stayed on its normal first check. The java
        // list (false) holds the custom choice.
        assertEquals("fast-empty", nullCordX.getCheckingFactories().getCurrentCheckingFactory(true).getUsedFactories().get(0).getName());
        assertEquals("fall", nullCordX.getCheckingFactories().getCurrentCheckingFactory(false).getUsedFactories().get(0).getName());

        // the other custom toggle has a hidden, empty name: reached with an empty argument
        console("toggle ");
        assertFalse(nullCordX.isCustomProtection());
        assertEquals("fast-empty", firstCheck("127.0.1.75", "NormalAgain"));
    }

    @Test
    void filterOnlyOnAttackLetsInAndCachesWithoutAnAttack() throws Exception {
        AntibotSettings.ANTIBOT.CONNECT_TO_FILTER_ONLY_ON_ATTACK onlyOnAttack = AntibotSettings.IMP.ANTIBOT.CONNECT_TO_FILTER_ONLY_ON_ATTACK;
        onlyOnAttack.ENABLED = true;
        onlyOnAttack.ALWAYS_CACHE = true;
        try {
            assertTrue(LoginGateTest.login(new EmbeddedChannel[1], "127.0.1.76", 765, "NoAttack").isLoginFinished());
            // Found by the lower-case name.
            assertNotNull(nullCordX.getUserManager().getCachedUser("noattack"));
        } finally {
            onlyOnAttack.ENABLED = false;
            onlyOnAttack.ALWAYS_CACHE = false;
        }
    }

    @Test
    void playersOnCheckCountOnlineWhenTheSettingsSaySo() throws Exception {
        firstCheck("127.0.1.77", "Counted");
        // Taken after this login. It also counts users other tests left on check in the same
        // proxy.
        int checking = nullCordX.getUserManager().getAllCheckingUsers().size();
        // Players on check are not counted online by default.
        assertEquals(0, BungeeCord.getInstance().getOnlineCount());
        AntibotSettings.IMP.ANTIBOT.SHOW_ONLINE = true;
        try {
            assertEquals(checking, BungeeCord.getInstance().getOnlineCount());
        } finally {
            AntibotSettings.IMP.ANTIBOT.SHOW_ONLINE = false;
        }
    }

    @Test
    void triggerAndUntriggerSetEachAttackState() {
        Map<String, BooleanSupplier> attacks = Map.of("bot", nullCordX::isUnderBotAttack,
                "spam", nullCordX::isUnderSpamAttack, "ping", nullCordX::isUnderPingAttack);
        // Map.of has no fixed order, but each type is triggered and untriggered before the next,
        // so the order does not matter.
        attacks.forEach((type, underAttack) -> {
            assertTrue(console("trigger " + type).contains(messages.TRIGGER_ATTACK_MODE.replace("type", type).toPlainText()), told.toString());
            assertTrue(underAttack.getAsBoolean(), type);
            assertTrue(console("untrigger " + type).contains(messages.UN_TRIGGER_ATTACK_MODE.replace("type", type).toPlainText()), told.toString());
            assertFalse(underAttack.getAsBoolean(), type);
        });
    }
}
