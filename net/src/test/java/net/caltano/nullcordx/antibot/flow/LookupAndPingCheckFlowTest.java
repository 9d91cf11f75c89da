package net.caltano.nullcordx.antibot.flow;

import static net.caltano.nullcordx.antibot.flow.FallCheckFlowTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.events.UserFailedCheckEvent;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.IpAddresses;
import net.caltano.nullcordx.protocol.ReadyByteBuf;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.stubs.AntiProxyServicesStub;
import net.caltano.nullcordx.stubs.MaxMindDownloadStub;
import net.caltano.nullcordx.stubs.TinyMmdb;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.PluginMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The attributes, proxy, country and ASN checks and the ping check on 1.8 clients, in one list:
 * attributes, proxy, country, asn, fast-empty. Proxy verdicts come from the custom service
 * stand-in; country and ASN from tiny databases served on loopback (0.0.0.0/1: US, AS64500;
 * 128.0.0.0/1: DE, AS15169); the ping check is always on, at most 1000 ms. The filter's timer
 * is set off and the test ticks the connector, so the channel is only used from this thread.
 */
class LookupAndPingCheckFlowTest {

    private static AntiProxyServicesStub proxies;
    private static MaxMindDownloadStub maxMind;
    private static NullCordXImpl nullCordX;

    @BeforeAll
    static void start() throws Exception {
        proxies = new AntiProxyServicesStub("key");
        proxies.list("10.0.0.4", new AntiProxyServicesStub.Listing(true, false, false, false, 90));
        maxMind = new MaxMindDownloadStub("key");
        maxMind.edition("GeoLite2-Country", TinyMmdb.write("GeoLite2-Country",
                Map.of("country", Map.of("iso_code", "US")), Map.of("country", Map.of("iso_code", "DE"))));
        maxMind.edition("GeoLite2-ASN", TinyMmdb.write("GeoLite2-ASN",
                Map.of("autonomous_system_number", 64500L), Map.of("autonomous_system_number", 15169L)));
        // Removes databases cached by an earlier run, so the proxy downloads the ones the stubs
        // serve.
        Files.deleteIfExists(Path.of("NullCordX", "cache", "GeoIP-country.mmdb"));
        Files.deleteIfExists(Path.of("NullCordX", "cache", "GeoIP-asn.mmdb"));
        nullCordX = ProxyTestSupport.startProxy(n -> {
            AntibotSettings.ANTIBOT antibot = AntibotSettings.IMP.ANTIBOT;
            antibot.MODES.JAVA.NORMAL = List.of("attributes", "proxy", "country", "asn", "fast-empty");
            // 3 600 000 ms is one hour, so the timer never fires during a test. kick() calls
            // onScheduledTask itself.
            antibot.SCHEDULE_TASK_INTERVAL = 3_600_000;
            antibot.UNSTABLE_PING_CHECK.MODE = 1;
            // room for a cold JVM's first answers
            antibot.UNSTABLE_PING_CHECK.MAX_PING = 1000;
            antibot.ANTI_PROXY_CHECK.SERVICES.PROXY_CHECK_IO.ENABLED = false;
            antibot.ANTI_PROXY_CHECK.SERVICES.CUSTOM.ENABLED = true;
            antibot.ANTI_PROXY_CHECK.SERVICES.CUSTOM.API_URL = proxies.customUrl();
            // The header carries the key the stub was created with.
            antibot.ANTI_PROXY_CHECK.SERVICES.CUSTOM.REQUEST_PROPERTIES = List.of("Authorization=key");
            // A service answer ending in ": vpn" counts as a detection.
            antibot.ANTI_PROXY_CHECK.SERVICES.CUSTOM.DETECT_REGEX_PATTERN = ": vpn$";
            antibot.COUNTRY_LIMITER_CHECK.API_URL.LICENSE_KEY = "key";
            antibot.COUNTRY_LIMITER_CHECK.API_URL.DATABASE_DOWNLOAD_URL = maxMind.url("GeoLite2-Country");
            // Covers both a range and a single address given as a /32.
            antibot.COUNTRY_LIMITER_CHECK.IGNORED_IPS = new IpAddresses(List.of("192.0.2.0/24", "198.51.100.9/32"));
            antibot.ASN_LIMITER_CHECK.API_URL.LICENSE_KEY = "key";
            antibot.ASN_LIMITER_CHECK.API_URL.DATABASE_DOWNLOAD_URL = maxMind.url("GeoLite2-ASN");
        });
        ProxyServer.getInstance().getPluginManager().registerListener(null, new FallCheckFlowTest.Recorder());
    }

    @AfterAll
    static void stop() {
        proxies.close();
        maxMind.close();
    }

    /**
     * Logs a 1.8 client in with the brand and plays it through the filter: it answers each
     * keep-alive after the delay, and confirms each teleport (a position and look on 1.8).
     * Returns the kick type, or null when it passed.
     */
    private static KickType kick(String ip, String name, String brand, long keepAliveDelay) throws Exception {
        // Cleared so the first event recorded belongs to this player.
        FallCheckFlowTest.EVENTS.clear();
        EmbeddedChannel[] holder = new EmbeddedChannel[1];
        LoginGateTest.login(holder, ip, 47, name);
        EmbeddedChannel channel = holder[0];
        // Also drains everything written during login. Later rounds only see new writes.
        boolean keepAlive = LoginGateTest.packetIds(channel, new ArrayList<>()).contains(0x00);
        ByteBuf data = Unpooled.buffer();
        DefinedPacket.writeString(brand, data);
        receive(channel, new PluginMessage("MC|Brand", data, false));
        receive(channel, new ClientSettings("en_us", (byte) 8, 0, true, (byte) 0, (byte) 127, 1, false, true));
        // The loop is capped at 10 s, after which the assertion below reports no verdict.
        long end = System.currentTimeMillis() + 10_000;
        while (FallCheckFlowTest.EVENTS.isEmpty() && System.currentTimeMillis() < end) {
            if (keepAlive) {
                Thread.sleep(keepAliveDelay);
                // The id is the one the factory sends. The delay before the answer is what the
                // ping check measures.
                receive(channel, new KeepAlive(nullCordX.getCheckingFactories().getKeepAliveId()));
            }
            if (!channel.isOpen()) {
                break;
            }
            receive(channel, new PlayerPositionAndLookPacket(7.5, 200, 7.5, 0, 0, true));
            Thread.sleep(50);
            // Runs the work the received packets queued before the user is ticked.
            channel.runPendingTasks();
            VirtualConnector user = nullCordX.getUserManager().getCheckingUserByName(name);
            if (user != null) {
                user.onScheduledTask();
            }
            // Set again only if this round wrote a new keep-alive, so each keep-alive is answered
            // once.
            keepAlive = false;
            Object msg;
            while ((msg = channel.readOutbound()) != null) {
                // a keep-alive is 0x00 in 1.8's play state
                keepAlive |= msg instanceof ReadyByteBuf && LoginGateTest.frameId(((ReadyByteBuf) msg).getByteBuf().duplicate(), true) == 0x00;
            }
        }
        assertFalse(FallCheckFlowTest.EVENTS.isEmpty(), "no verdict");
        // a passed player is then sent to rejoin, a kick that fires a failed event too
        return FallCheckFlowTest.EVENTS.get(0) instanceof UserFailedCheckEvent ? ((UserFailedCheckEvent) FallCheckFlowTest.EVENTS.get(0)).getKickType() : null;
    }

    @Test
    void cleanPlayerPassesEveryCheckAndLateKeepAlivesFailThePing() throws Exception {
        // no pattern matches, no proxy, US, AS64500, keep-alives answered at once
        assertNull(kick("10.0.0.1", "Clean", "vanilla", 0));
        // answers 1100 ms late, over the maximum
        assertEquals(KickType.PING, kick("10.0.0.2", "Laggy", "vanilla", 1100));
    }

    @Test
    void attributesCheckKicksAMatchingNameOrBrand() throws Exception {
        assertEquals(KickType.BLACKLISTED_USERNAME, kick("10.0.0.3", "kingbot7", "vanilla", 0));
        assertEquals(KickType.BLACKLISTED_BRAND, kick("10.0.0.5", "Branded", "mcstorm", 0));
    }

    @Test
    void proxyCountryAndAsnChecksKickWhatTheirSettingsBlock() throws Exception {
        assertEquals(KickType.PROXY, kick("10.0.0.4", "Tunneled", "vanilla", 0));
        // DE is not among the allowed countries
        assertEquals(KickType.COUNTRY, kick("198.51.100.6", "Abroad", "vanilla", 0));
        // the country check ignores 192.0.2.0/24; AS15169 is a blocked ASN
        assertEquals(KickType.ASN, kick("192.0.2.7", "Hosted", "vanilla", 0));
        // a single address given as a /32 range is ignored too
        assertEquals(KickType.ASN, kick("198.51.100.9", "Relayed", "vanilla", 0));
    }
}
