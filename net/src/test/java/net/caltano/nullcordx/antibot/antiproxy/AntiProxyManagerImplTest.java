package net.caltano.nullcordx.antibot.antiproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.TestNullCordX;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.stubs.AntiProxyServicesStub;
import net.caltano.nullcordx.stubs.AntiProxyServicesStub.Listing;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in its own JVM whose host names come from src/test/resources/stubs/hosts (see the pom), so
 * the services' fixed https names reach the loopback stand-in.
 */
class AntiProxyManagerImplTest {

    private static final String KEY = "test-key";
    private static AntiProxyServicesStub stub;
    private static boolean https;
    private static InetAddress vpn;
    private static InetAddress tor;
    private static InetAddress residential;

    @BeforeAll
    static void startServices(@TempDir Path dir) throws Exception {
        stub = new AntiProxyServicesStub(KEY);
        https = stub.startHttps(dir.toFile());
        vpn = InetAddress.getByName("192.0.2.66");
        tor = InetAddress.getByName("192.0.2.77");
        residential = InetAddress.getByName("192.0.2.1");
        stub.list(vpn.getHostAddress(), new Listing(true, false, false, false, 90));
        stub.list(tor.getHostAddress(), new Listing(false, false, true, false, 0));
    }

    @AfterAll
    static void stopServices() {
        stub.close();
    }

    /** Loads the anti-proxy manager as asyncLoad() does, with only the given service enabled. */
    private static AntiProxyManagerImpl load(Consumer<AntibotSettings.ANTIBOT.ANTI_PROXY_CHECK.SERVICES> enable) {
        NullCordXImpl nullCordX = TestNullCordX.create();
        AntibotSettings.ANTIBOT.ANTI_PROXY_CHECK.SERVICES services = AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.SERVICES;
        services.PROXY_CHECK_IO.ENABLED = false;
        services.IP_HUB_INFO.ENABLED = false;
        services.VPN_API_INFO.ENABLED = false;
        services.CUSTOM.ENABLED = false;
        enable.accept(services);
        AntibotSettings.IMP.ANTIBOT.MODES.JAVA.ON_ATTACK = List.of("proxy");
        ForkJoinPool pool = ForkJoinPool.commonPool();
        nullCordX.getDatabaseRepository().load(pool);
        nullCordX.getCheckingFactories().load(pool);
        nullCordX.getAntiProxyManager().load(pool);
        return nullCordX.getAntiProxyManager();
    }

    @Test
    void customServiceAnswerMatchedByThePattern() {
        AntiProxyManagerImpl manager = load(services -> {
            services.CUSTOM.ENABLED = true;
            services.CUSTOM.API_URL = stub.customUrl();
            services.CUSTOM.REQUEST_PROPERTIES = List.of("Authorization=" + KEY);
            services.CUSTOM.DETECT_REGEX_PATTERN = ": vpn$";
        });
        assertEquals(ProxyResult.DETECTED, manager.lookupProxy(vpn).getCachedResult());
        assertEquals(ProxyResult.ALLOWED, manager.lookupProxy(residential).getCachedResult());
        assertEquals(ProxyResult.DETECTED, manager.getCheckerByAddress(vpn).getCachedResult(), "the verdict is cached");
        manager.unload();
    }

    @Test
    void proxyCheckDetectsByRisk() {
        assumeTrue(https, "port 443 on loopback is needed for the fixed https names");
        AntiProxyManagerImpl manager = load(services -> {
            services.PROXY_CHECK_IO.ENABLED = true;
            services.PROXY_CHECK_IO.LICENSE_KEY = KEY;
            services.PROXY_CHECK_IO.RISK = 66;
        });
        assertEquals(ProxyResult.DETECTED, manager.lookupProxy(vpn).getCachedResult());
        assertEquals(ProxyResult.DETECTED, manager.lookupProxy(tor).getCachedResult(), "a proxy with no risk score");
        assertEquals(ProxyResult.ALLOWED, manager.lookupProxy(residential).getCachedResult());
        manager.unload();
    }

    @Test
    void ipHubDetectsTheConfiguredBlockType() {
        assumeTrue(https, "port 443 on loopback is needed for the fixed https names");
        AntiProxyManagerImpl manager = load(services -> {
            services.IP_HUB_INFO.ENABLED = true;
            services.IP_HUB_INFO.LICENSE_KEY = KEY;
            services.IP_HUB_INFO.BLOCK_TYPE = 1;
        });
        assertEquals(ProxyResult.DETECTED, manager.lookupProxy(tor).getCachedResult());
        assertEquals(ProxyResult.ALLOWED, manager.lookupProxy(residential).getCachedResult());
        manager.unload();
    }

    @Test
    void vpnApiBlockTypeTwoDetectsOnlyVpnsAndProxies() {
        assumeTrue(https, "port 443 on loopback is needed for the fixed https names");
        AntiProxyManagerImpl manager = load(services -> {
            services.VPN_API_INFO.ENABLED = true;
            services.VPN_API_INFO.LICENSE_KEY = KEY;
            services.VPN_API_INFO.BLOCK_TYPE = 2;
        });
        assertEquals(ProxyResult.DETECTED, manager.lookupProxy(vpn).getCachedResult());
        assertEquals(ProxyResult.ALLOWED, manager.lookupProxy(tor).getCachedResult());
        manager.unload();
    }

    @Test
    void nextServiceIsAskedWhenTheFirstAllows() {
        assumeTrue(https, "port 443 on loopback is needed for the fixed https names");
        AntiProxyManagerImpl manager = load(services -> {
            services.PROXY_CHECK_IO.ENABLED = true;
            services.PROXY_CHECK_IO.LICENSE_KEY = KEY;
            services.PROXY_CHECK_IO.RISK = 100;
            services.VPN_API_INFO.ENABLED = true;
            services.VPN_API_INFO.LICENSE_KEY = KEY;
            services.VPN_API_INFO.BLOCK_TYPE = 2;
        });
        assertEquals(ProxyResult.DETECTED, manager.lookupProxy(vpn).getCachedResult(), "below proxycheck.io's risk, listed by vpnapi.io");
        assertEquals(ProxyResult.ALLOWED, manager.lookupProxy(residential).getCachedResult());
        manager.unload();
    }

    @Test
    void refusedRequestIsAnErrorOrAnAllowedError() {
        AntiProxyManagerImpl manager = load(services -> {
            services.CUSTOM.ENABLED = true;
            services.CUSTOM.API_URL = stub.customUrl();
            services.CUSTOM.REQUEST_PROPERTIES = List.of("Authorization=wrong-key");
        });
        assertEquals(ProxyResult.ERROR, manager.lookupProxy(vpn).getCachedResult());
        AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.DO_NOT_KICK_IF_ERROR = true;
        assertEquals(ProxyResult.ERROR_BUT_ALLOWED, manager.lookupProxy(vpn).getCachedResult());
        manager.unload();
    }
}
