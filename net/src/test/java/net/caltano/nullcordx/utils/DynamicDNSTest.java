package net.caltano.nullcordx.utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ForkJoinPool;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Guice;
import net.caltano.nullcordx.libs.google.inject.Injector;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DynamicDNSTest {

    @Test
    void aChangedAddressUpdatesTheHostsServerList() throws Exception {
        BungeeCord bungee = new BungeeCord();
        // "localhost" as it was resolved before its address changed.
        InetSocketAddress stale = new InetSocketAddress(InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 2}), 25577);
        bungee.getConfig().getServers().put("lobby", bungee.constructServerInfo("lobby", stale, "", false));

        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        Injector injector = Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger));
        injector.getInstance(NullCordXImpl.class);
        ConfigSettings.IMP.DYNAMIC_DNS.ENABLED = true;
        ConfigSettings.IMP.DYNAMIC_DNS.CHECK_COOLDOWN = 100;
        DynamicDNS dynamicDNS = injector.getInstance(DynamicDNS.class);
        dynamicDNS.load(ForkJoinPool.commonPool());
        try {
            // The check runs on the common pool; the second of sleep gives it time to re-resolve
            // "localhost" and replace the entry.
            Thread.sleep(1000);
            InetSocketAddress current = bungee.getServerInfo("lobby").getAddress();
            assertEquals(InetAddress.getByName("localhost"), current.getAddress());
            assertEquals(25577, current.getPort());
        } finally {
            // Stops the check even when an assertion fails.
            dynamicDNS.unload();
        }
    }
}
