package net.caltano.nullcordx.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.TestNullCordX;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.stubs.ProxyListStub;

import org.junit.jupiter.api.Test;

/**
 * Every load builds a new instance, but the settings object and the NullCordX/cache/proxy folder
 * are shared, so a second load in a test reads the first load's cache.
 */
class ProxyBlacklistManagerTest {

    private static BlacklistManager load(ProxyListStub stub) {
        return load(stub, settings -> {
        });
    }

    private static BlacklistManager load(ProxyListStub stub, Consumer<ConfigSettings.PROTECTION.BLACKLIST.PROXY_LIST> change) {
        NullCordXImpl nullCordX = TestNullCordX.create();
        ConfigSettings.PROTECTION.BLACKLIST.PROXY_LIST settings = ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST;
        settings.MODE = 0;
        settings.USE_CALTANO_DATABASE = false;
        settings.LIST = List.of(stub.url());
        // Applied after the defaults above, so a test can override any of them before the load.
        change.accept(settings);
        nullCordX.getStatisticsManager().load(ForkJoinPool.commonPool());
        BlacklistManager manager = nullCordX.getBlacklistManager();
        manager.load(ForkJoinPool.commonPool());
        return manager;
    }

    @Test
    void listedAddressesAreLoadedCachedAndReadBack() throws Exception {
        // A plain address, one with a port, junk, a CIDR range and an empty line; the bad lines
        // must not stop the good ones from loading.
        try (ProxyListStub stub = new ProxyListStub(List.of("192.0.2.1", "198.51.100.7:1080", "not an address", "203.0.113.0/24", ""))) {
            BlacklistManager manager = load(stub);
            ProxyBlacklistManager proxies = manager.getProxyBlacklistManager();
            assertTrue(proxies.isBlacklisted(InetAddress.getByName("192.0.2.1")));
            assertTrue(proxies.isBlacklisted(InetAddress.getByName("198.51.100.7")));
            assertFalse(proxies.isBlacklisted(InetAddress.getByName("203.0.113.1")), "ranges are skipped");
            assertFalse(proxies.isBlacklisted(InetAddress.getByName("192.0.2.2")));
            // The cache file is named after the settings' hashCode.
            File cache = new File("NullCordX/cache/proxy", ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.hashCode() + ".binz");
            assertTrue(cache.isFile());
            manager.unload();

            // The next load reads the fresh cache and does not ask the URL again.
            BlacklistManager next = load(stub);
            assertTrue(next.getProxyBlacklistManager().isBlacklisted(InetAddress.getByName("198.51.100.7")));
            // One request over two loads shows the second load came from the cache.
            assertEquals(1, stub.requests.get());
            next.unload();
        }
    }

    @Test
    void updateTimeZeroSchedulesNoUpdate() throws Exception {
        try (ProxyListStub stub = new ProxyListStub(List.of("192.0.2.5"))) {
            BlacklistManager manager = load(stub, settings -> {
                // Zero turns off the scheduled update. A zero cache time makes the cache out of
                // date at once, so an update, if one ran, would hit the stub during the sleep.
                settings.UPDATE_TIME = 0;
                settings.MAX_CACHE_TIME = 0;
            });
            Thread.sleep(1500);
            assertEquals(1, stub.requests.get(), "only the first load, although the cache is out of date");
            assertTrue(manager.getProxyBlacklistManager().isBlacklisted(InetAddress.getByName("192.0.2.5")));
            manager.unload();
        }
    }

    @Test
    void cacheOfAListWithAnIpv6LineIsReadBack() throws Exception {
        // The list mixes in an IPv6 line, and the cache holding it must still read back to the
        // IPv4 entry.
        try (ProxyListStub stub = new ProxyListStub(List.of("192.0.2.9", "2001:db8::9"))) {
            load(stub).unload();
            BlacklistManager next = load(stub);
            assertTrue(next.getProxyBlacklistManager().isBlacklisted(InetAddress.getByName("192.0.2.9")));
            assertEquals(1, stub.requests.get(), "read back from the cache");
            next.unload();
        }
    }
}
