package net.caltano.nullcordx.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.config.ServerInfo;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.blacklist.BlacklistManager;
import net.caltano.nullcordx.commands.proxy.console.ConsoleCachedAddCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleWhiteListAddCommand;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.statistics.LiveStatsType;
import net.caltano.nullcordx.statistics.PlayerStatisticsUpdaterManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /nullcordx, typed through the host's plugin manager behind the licence check:
 * the console commands, a player's help, stats and live stats, permission refusal and usage answer,
 * and tab completion.
 */
class CommandProxyExecutorTest {

    /**
     * Started once for the whole class. The blacklist, users, statistics and live stats are
     * therefore shared by all the tests, and each test leaves what it toggled as it found it.
     */
    private static BungeeCord bungee;
    private static NullCordXImpl nullCordX;

    @BeforeAll
    static void start() throws Exception {
        nullCordX = ProxyTestSupport.startProxy(n -> {});
        bungee = BungeeCord.getInstance();
    }

    private static MessagesSettings.MESSAGES.NULLCORDX messages() {
        return nullCordX.getLanguageManager().getMessagesSettingsByLanguage(LanguageType.EN_US).MESSAGES.NULLCORDX;
    }

    /**
     * What the console is told for one command line.
     */
    private static List<String> console(String line) {
        // Some answers come from another thread (dump), so the list must take adds while the test
        // reads it.
        List<String> told = new CopyOnWriteArrayList<>();
        // A plain CommandSender, not a ProxiedPlayer, which is what reaches the console commands.
        bungee.getPluginManager().dispatchCommand(sender(CommandSender.class, Set.of("nullcordx.player"), told), line);
        return told;
    }

    /**
     * A sender that keeps, as plain text, what it is told; a player (still connected) when asked.
     */
    private static CommandSender sender(Class<? extends CommandSender> type, Set<String> permissions, List<String> told) {
        // Only the given interface is implemented, and every call is answered by method name.
        return (CommandSender) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return "tester";
                case "getLanguageType":
                    return LanguageType.EN_US;
                case "isConnected":
                    return true;
                case "hasPermission":
                    return permissions.contains((String) args[0]);
                case "sendMessage":
                    // The text is the last argument; overloads may put another argument first, and
                    // varargs arrive as one array.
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
                    // A null return for a primitive type would throw NullPointerException on
                    // unboxing, so boolean and int get false and 0; any other primitive return
                    // would still throw.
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
        // A toggle answers with exactly one line.
        assertEquals(1, told.size());
        assertTrue(told.get(0).contains("bot"), told.get(0));

        // Toggled twice so the shared proxy has no forced attack left for the other tests.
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

        // Holding only "nullcordx.player", the player is refused stats.
        bungee.getPluginManager().dispatchCommand(player, "nullcordx stats");
        String refused = nullCordX.getLanguageManager().getMessagesSettingsByLanguage(LanguageType.EN_US)
                .MESSAGES.NULLCORDX.DO_NOT_HAVE_PERMISSION.toPlainText();
        assertEquals(List.of(refused), told);

        told.clear();
        CommandSender allowed = sender(ProxiedPlayer.class, Set.of("nullcordx.player", "nullcordx.player.livestats.cpu"), told);
        // An extra word after a live stats type gets that type's usage line.
        bungee.getPluginManager().dispatchCommand(allowed, "nullcordx cpu extra");
        String usage = nullCordX.getLanguageManager().getMessagesSettingsByLanguage(LanguageType.EN_US)
                .MESSAGES.NULLCORDX.PLAYER_LIVE_STATS_DESCRIPTION.replace("type", "cpu").toPlainText();
        assertTrue(told.contains(usage), told.toString());
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        List<String> suggestions = new ArrayList<>();
        CommandSender player = sender(ProxiedPlayer.class, Set.of("nullcordx.player", "nullcordx.player.livestats.cpu"), new ArrayList<>());
        // The trailing space asks for completions of an empty word. Only cpu appears, since cpu is
        // the only extra permission.
        bungee.getPluginManager().dispatchCommand(player, "nullcordx ", suggestions);
        assertEquals(List.of("cpu"), suggestions);

        suggestions.clear();
        CommandSender console = sender(CommandSender.class, Set.of("nullcordx.player"), new ArrayList<>());
        bungee.getPluginManager().dispatchCommand(console, "nullcordx to", suggestions);
        assertEquals(List.of("toggle"), suggestions);
    }

    @Test
    void consoleBansUnbansAndListsAddresses() throws Exception {
        BlacklistManager blacklist = nullCordX.getBlacklistManager();
        InetAddress first = InetAddress.getByName("192.0.2.7");
        assertEquals(List.of(messages().IP_ADDRESS_SUCCESSFULLY_BANNED.replace("address", "192.0.2.7").toPlainText()),
                console("nullcordx ban 192.0.2.7"));
        assertTrue(blacklist.isBlacklisted(first));
        assertEquals(List.of(messages().INVALID_IP_ADDRESS.toPlainText()), console("nullcordx ban nonsense"));
        // The total of 2 holds only if the shared blacklist had no other address when this test
        // began.
        console("nullcordx ban 192.0.2.8");

        List<String> banlist = console("nullcordx banlist");
        assertTrue(banlist.contains(messages().TOTAL_OBJECTS.replace("count", "2").toPlainText()), banlist.toString());
        assertTrue(banlist.stream().anyMatch(line -> line.endsWith(". 192.0.2.8")), banlist.toString());
        // No page and page 1 give the same list; with two entries there is no page 2.
        assertEquals(banlist, console("nullcordx banlist page 1"));
        assertEquals(List.of(messages().PAGE_NOT_FOUND.toPlainText()), console("nullcordx banlist page 2"));

        assertEquals(List.of(messages().ADDRESS_UNBAN.replace("address", "192.0.2.7").toPlainText()),
                console("nullcordx unban 192.0.2.7"));
        assertFalse(blacklist.isBlacklisted(first));
        assertEquals(List.of(messages().ALL_ADDRESS_UNBAN.toPlainText()), console("nullcordx unban all"));
        assertTrue(blacklist.getAllInetAddress().isEmpty());
    }

    /**
     * The names of "cached add" and "cached remove" are hidden, empty strings: an empty word reaches
     * add, the first of them, so remove cannot be typed.
     */
    @Test
    void consoleAddsCountsAndClearsCachedUsers() {
        String user = ConsoleCachedAddCommand.strings[1];
        // strings[1] is the placeholder the message replaces with the user name.
        assertEquals(List.of(messages().SUCCESSFULLY_ADDED_CACHE.replace(user, "Bob").toPlainText()),
                console("nullcordx cached  Bob 192.0.2.9"));
        // Added as Bob, found as bob: the lookup goes by the lower-case name.
        assertEquals("192.0.2.9", nullCordX.getUserManager().getCachedUser("bob").getIp());
        assertEquals(List.of(messages().USERNAME_ALREADY_CACHED.replace(user, "Bob").toPlainText()),
                console("nullcordx cached  Bob 192.0.2.9"));
        assertEquals(List.of(messages().CACHED_USERS.replace("count", "1").toPlainText(),
                messages().CHECKING_USERS.replace("count", "0").toPlainText()), console("nullcordx cached info"));
        assertEquals(List.of(messages().ALL_CACHED_PLAYERS_DELETED.toPlainText()), console("nullcordx cached removeall"));
        assertTrue(nullCordX.getUserManager().getAllCachedUsers().isEmpty());
    }

    /**
     * As with "cached", the empty word reaches "whitelist add"; "whitelist remove" cannot be typed.
     */
    @Test
    void consoleAddsToAndPagesTheWhitelist() {
        String user = ConsoleWhiteListAddCommand.commandLabels[1];
        assertEquals(List.of(messages().WHITELIST_ADDED.replace(user, "Alice").toPlainText()), console("nullcordx whitelist  Alice"));
        assertNotNull(nullCordX.getUserManager().getWhitelistedUser("alice"));
        assertEquals(List.of(messages().ALREADY_WHITELISTED.replace(user, "Alice").toPlainText()),
                console("nullcordx whitelist  Alice"));
        List<String> list = console("nullcordx whitelist");
        assertTrue(list.contains(messages().PAGE_DATA.replace("number", "1").replace("data", "alice").toPlainText()), list.toString());
        assertEquals(list, console("nullcordx whitelist page 1"));
        assertEquals(List.of(messages().PAGE_NOT_FOUND.toPlainText()), console("nullcordx whitelist page 2"));
        // A page that is not a number is answered with the parse failure, not the list.
        assertEquals(List.of(messages().NUMBER_PARSE_FAILED.toPlainText()), console("nullcordx whitelist page x"));
    }

    /**
     * help (a hidden, empty name, reached with an empty word), stats, cpu, reset stats, motd and
     * servers reload, and dump, which fails at a system property asked for by a hidden, empty name.
     */
    @Test
    void consoleInformationAndReloadCommands() throws Exception {
        // The trailing space gives an empty word, which reaches the hidden help command.
        List<String> help = console("nullcordx ");
        assertTrue(help.contains(messages().CONSOLE_BAN_DESCRIPTION.toPlainText()), help.toString());

        // One connection counted here makes stats show a total of 1; the reset then brings it back
        // to 0.
        nullCordX.getStatisticsManager().addConnectionPerSecond();
        String total = messages().TOTAL_CONNECTIONS.replace("count", "1").toPlainText();
        assertTrue(console("nullcordx stats").contains(total));
        assertEquals(List.of(messages().STATS_RESET.toPlainText()), console("nullcordx reset stats"));
        assertEquals(0, nullCordX.getStatisticsManager().getTotalConnections());

        List<String> cpu = console("nullcordx cpu");
        // Maximum heap in MiB, e.g. 4294967296 bytes / 1024 / 1024 = 4096.
        assertTrue(cpu.contains(messages().MAXIMUM_HEAP_MEMORY.replace("memory", "" + Runtime.getRuntime().maxMemory() / 1024 / 1024)
                .toPlainText()), cpu.toString());

        // Set to -1 so the reload is seen putting back the 500 from motd.yml.
        MotdSettings.IMP.MOTD.PING_ATTACK_DETECTION.PING_THRESHOLD = -1;
        assertEquals(List.of(messages().MOTD_RELOADED.toPlainText()), console("nullcordx motd reload"));
        assertEquals(500, MotdSettings.IMP.MOTD.PING_ATTACK_DETECTION.PING_THRESHOLD);

        // The old map is kept to check that the reload installs a new one.
        Map<String, ServerInfo> servers = bungee.getServers();
        Path config = Path.of("config.yml");
        String text = Files.readString(config);
        // Needs "servers:" followed by a newline in config.yml; without it nothing is inserted and
        // the containsKey check fails.
        Files.writeString(config, text.replace("servers:\n", "servers:\n  added:\n    address: \"localhost:25570\"\n"));
        try {
            assertEquals(List.of(messages().SERVERS_RELOADED.toPlainText()), console("nullcordx servers reload"));
        } finally {
            // Restored in finally so config.yml stays the same for the other tests even if the
            // command fails.
            Files.writeString(config, text);
        }
        assertNotSame(servers, bungee.getServers());
        assertTrue(bungee.getServers().containsKey("added"), "config.yml is read again: " + bungee.getServers().keySet());

        List<String> dump = console("nullcordx dump");
        // The error placeholder is emptied to get the message's prefix; startsWith matches only
        // while the placeholder ends the message.
        String failed = messages().DUMP_FAILED.replace("error", "").toPlainText();
        // Dump answers from another thread; this polls up to 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && dump.stream().noneMatch(line -> line.startsWith(failed)); i++) {
            Thread.sleep(100L);
        }
        // System.getProperty throws IllegalArgumentException for an empty key.
        assertTrue(dump.stream().anyMatch(line -> line.startsWith(failed) && line.contains("IllegalArgumentException")), dump.toString());
    }

    /**
     * help (empty name, reached with an empty word) lists what the player may use; a bare command
     * stops the live stats a type started.
     */
    @Test
    void playerGetsHelpStatsAndEachLiveStatsType() {
        List<String> told = new CopyOnWriteArrayList<>();
        Set<String> permissions = new HashSet<>(Set.of("nullcordx.player", "nullcordx.player.help", "nullcordx.player.stats"));
        for (LiveStatsType type : LiveStatsType.values()) {
            // One permission per live stats type, named by the type in lower case.
            permissions.add("nullcordx.player.livestats." + type.name().toLowerCase());
        }
        CommandSender player = sender(ProxiedPlayer.class, permissions, told);
        bungee.getPluginManager().dispatchCommand(player, "nullcordx ");
        assertTrue(told.contains(messages().PLAYER_LIVE_STATS_DESCRIPTION.replace("type", "network").toPlainText()), told.toString());
        // A player's help never lists console commands.
        assertFalse(told.contains(messages().CONSOLE_BAN_DESCRIPTION.toPlainText()));
        bungee.getPluginManager().dispatchCommand(player, "nullcordx stats");
        assertTrue(told.contains(messages().UPSTREAM_NETWORK.toPlainText()), told.toString());

        PlayerStatisticsUpdaterManager liveStats = nullCordX.getPlayerStatisticsUpdaterManager();
        for (LiveStatsType type : LiveStatsType.values()) {
            String name = type.name().toLowerCase();
            bungee.getPluginManager().dispatchCommand(player, "nullcordx " + name);
            assertTrue(told.contains(messages().LIVE_STATS_CHANGED.replace("type", name).toPlainText()), told.toString());
            // The live stats entry is keyed by "tester", the name the sender proxy gives.
            assertEquals(type, liveStats.getPlayer("tester").getType());
        }
        // With no trailing space there is no empty word, so this stops live stats instead of
        // showing help.
        bungee.getPluginManager().dispatchCommand(player, "nullcordx");
        assertTrue(told.contains(messages().LIVE_STATS_STOPPED.toPlainText()));
        assertNull(liveStats.getPlayer("tester"));
    }
}
