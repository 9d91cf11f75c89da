package net.caltano.nullcordx.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.TestNullCordX;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.stubs.RecordCommand;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings object is shared by every test and every manager, so each test sets the fields it
 * relies on before loading.
 */
class BlacklistManagerTest {

    private final NullCordXImpl nullCordX = TestNullCordX.create();
    private final ConfigSettings.PROTECTION.BLACKLIST settings = ConfigSettings.IMP.PROTECTION.BLACKLIST;

    private BlacklistManager load() {
        // Set again on each load because the shared settings may still hold a proxy-list mode from
        // other tests.
        settings.PROXY_LIST.MODE = -1;
        nullCordX.getStatisticsManager().load(ForkJoinPool.commonPool());
        BlacklistManager manager = nullCordX.getBlacklistManager();
        manager.load(ForkJoinPool.commonPool());
        return manager;
    }

    @Test
    void defaultHandlerBansInMemoryUntilTheBanExpires() throws Exception {
        // A one second ban, then a 1500 ms sleep before the cleanup, leaves half a second of
        // margin for the ban to have expired.
        settings.MAX_TIME = 1;
        BlacklistManager manager = load();
        InetAddress bot = InetAddress.getByName("192.0.2.10");
        InetAddress exempt = InetAddress.getByName("127.0.0.5");

        manager.blackList(bot, "test");
        manager.blackList(exempt, "test");
        assertTrue(manager.isBlacklisted(bot));
        assertFalse(manager.isBlacklisted(exempt), "NO_BLACKLIST addresses are never banned");
        assertEquals(Set.of(bot), new HashSet<>(manager.getAllInetAddress()));

        manager.unBlacklist(bot);
        assertFalse(manager.isBlacklisted(bot));

        manager.blackList(bot, "test");
        Thread.sleep(1500);
        // The expired entry is dropped by this explicit cleanup, so the test does not wait for any
        // timer.
        manager.cleanUP();
        assertFalse(manager.isBlacklisted(bot), "a ban ends after MAX_TIME seconds");
        assertTrue(manager.getAllInetAddress().isEmpty());
        manager.unload();
    }

    @Test
    void externalHandlerRunsTheConfiguredCommands(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("commands.log");
        // %max_time% is filled from this value, giving the expected "create 600" line.
        settings.MAX_TIME = 600;
        settings.EXTERNAL.ENABLED = true;
        settings.EXTERNAL.ON_LOAD_EXECUTE = List.of(RecordCommand.commandLine(log, "create %max_time%"));
        settings.EXTERNAL.ON_BLACKLIST_EXECUTE = List.of(RecordCommand.commandLine(log, "add %address%"));
        settings.EXTERNAL.ON_UNBLACKLIST_EXECUTE = List.of(RecordCommand.commandLine(log, "del %address%"));
        settings.EXTERNAL.ON_UNBLACKLIST_ALL_EXECUTE = List.of(RecordCommand.commandLine(log, "flush"));
        BlacklistManager manager = load();
        InetAddress bot = InetAddress.getByName("192.0.2.10");

        manager.blackList(bot, "test");
        manager.unBlacklist(bot);
        manager.invalidateAll();
        assertFalse(manager.isBlacklisted(bot), "the bans live outside the proxy");

        // The commands are started, not awaited.
        long deadline = System.currentTimeMillis() + 30_000;
        // Waits up to 30 s, polling every 100 ms, until all four commands have written their
        // lines.
        while ((!Files.exists(log) || Files.readAllLines(log).size() < 4) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The commands are not awaited, so their lines can land in any order and are compared as a
        // set.
        assertEquals(Set.of("create 600", "add 192.0.2.10", "del 192.0.2.10", "flush"), new HashSet<>(Files.readAllLines(log)));
        manager.unload();
    }
}
