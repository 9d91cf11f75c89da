package net.caltano.nullcordx.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.commands.proxy.CommandProxyExecutor;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Guice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 to 3 of /nullcordx, typed through the host's plugin manager behind the licence check:
 * the console toggles, a player's permission refusal and usage answer, and tab completion.
 */
class CommandProxyExecutorTest {

    private static BungeeCord bungee;
    private static NullCordXImpl nullCordX;

    @BeforeAll
    static void start() {
        bungee = new BungeeCord();
        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        nullCordX = Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger))
                .getInstance(NullCordXImpl.class);
        bungee.setNullCordX(nullCordX);
        ConfigSettings.IMP.setLogger(logger);
        ConfigSettings.IMP.reload();
        nullCordX.getLanguageManager().load(ForkJoinPool.commonPool());
        bungee.getPluginManager().registerCommand(null, new CommandProxyExecutor(logger));
    }

    /**
     * A sender that keeps, as plain text, what it is told; a player when asked.
     */
    private static CommandSender sender(Class<? extends CommandSender> type, Set<String> permissions, List<String> told) {
        return (CommandSender) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return "tester";
                case "getLanguageType":
                    return LanguageType.EN_US;
                case "hasPermission":
                    return permissions.contains((String) args[0]);
                case "sendMessage":
                    Object message = args[args.length - 1];
                    if (message instanceof BaseComponent[]) {
                        told.add(BaseComponent.toPlainText((BaseComponent[]) message));
                    } else if (message instanceof BaseComponent) {
                        told.add(((BaseComponent) message).toPlainText());
                    } else {
                        told.add(String.valueOf(message));
                    }
                    return null;
                default:
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
            }
        });
    }

    @Test
    void consoleTogglesForceFlagsAndManualMode() {
        List<String> told = new ArrayList<>();
        CommandSender console = sender(CommandSender.class, Set.of("nullcordx.player"), told);

        bungee.getPluginManager().dispatchCommand(console, "nullcordx toggle bot");
        assertTrue(nullCordX.isForceBotAttack());
        assertTrue(nullCordX.isUnderBotAttack());
        assertFalse(nullCordX.isForceSpamAttack());
        assertEquals(1, told.size());
        assertTrue(told.get(0).contains("bot"), told.get(0));

        bungee.getPluginManager().dispatchCommand(console, "nullcordx toggle bot");
        assertFalse(nullCordX.isForceBotAttack());

        bungee.getPluginManager().dispatchCommand(console, "nullcordx toggle manual");
        assertTrue(nullCordX.isForceAttackProtection());
        bungee.getPluginManager().dispatchCommand(console, "nullcordx toggle manual");
        assertFalse(nullCordX.isForceAttackProtection());
    }

    @Test
    void playerWithoutPermissionIsRefusedAndWrongArgumentGetsUsage() {
        List<String> told = new ArrayList<>();
        CommandSender player = sender(ProxiedPlayer.class, Set.of("nullcordx.player"), told);

        bungee.getPluginManager().dispatchCommand(player, "nullcordx stats");
        String refused = nullCordX.getLanguageManager().getMessagesSettingsByLanguage(LanguageType.EN_US)
                .MESSAGES.NULLCORDX.DO_NOT_HAVE_PERMISSION.toPlainText();
        assertEquals(List.of(refused), told);

        told.clear();
        CommandSender allowed = sender(ProxiedPlayer.class, Set.of("nullcordx.player", "nullcordx.player.livestats.cpu"), told);
        bungee.getPluginManager().dispatchCommand(allowed, "nullcordx cpu extra");
        String usage = nullCordX.getLanguageManager().getMessagesSettingsByLanguage(LanguageType.EN_US)
                .MESSAGES.NULLCORDX.PLAYER_LIVE_STATS_DESCRIPTION.replace("type", "cpu").toPlainText();
        assertTrue(told.contains(usage), told.toString());
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        List<String> suggestions = new ArrayList<>();
        CommandSender player = sender(ProxiedPlayer.class, Set.of("nullcordx.player", "nullcordx.player.livestats.cpu"), new ArrayList<>());
        bungee.getPluginManager().dispatchCommand(player, "nullcordx ", suggestions);
        assertEquals(List.of("cpu"), suggestions);

        suggestions.clear();
        CommandSender console = sender(CommandSender.class, Set.of("nullcordx.player"), new ArrayList<>());
        bungee.getPluginManager().dispatchCommand(console, "nullcordx to", suggestions);
        assertEquals(List.of("toggle"), suggestions);
    }
}
