package net.caltano.nullcordx.antibot.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;
import net.caltano.nullcordx.api.antibot.maxmind.asnlimiter.ASNResultData;
import net.caltano.nullcordx.api.antibot.maxmind.countrylimiter.CountryResultData;
import net.caltano.nullcordx.api.events.UserFailedCheckEvent;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.protocol.ReadyByteBuf;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.LoginRequest;
import net.md_5.bungee.protocol.packet.LoginSuccess;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The login gate: the host's InitialHandler hands a login to the anti-bot, which sends a first
 * join to the filter, lets a whitelisted or already checked name log in and kicks an address over
 * the check limit, one with a blocked cached look-up, or a name already in the filter. The normal
 * list holds the country, ASN and proxy checks, so their cached verdicts are read at login.
 * The addresses are loopback ones outside the ignored 127.0.0.1/24 of the default settings.
 */
class LoginGateTest {

    private static NullCordXImpl nullCordX;

    @BeforeAll
    static void start() throws Exception {
        nullCordX = ProxyTestSupport.startProxy(n -> {
            AntibotSettings.ANTIBOT antibot = AntibotSettings.IMP.ANTIBOT;
            // The country, ASN and proxy checks are in the normal list, so their cached verdicts
            // are read at login and not only inside the filter.
            antibot.MODES.JAVA.NORMAL = List.of("attributes", "fast-empty", "fast-fall", "country", "asn", "proxy");
            // Country and ASN verdicts may be read from the cache at login, which the
            // cached-verdict test relies on.
            antibot.COUNTRY_LIMITER_CHECK.USE_FAST_CACHE_CHECK = true;
            antibot.ASN_LIMITER_CHECK.USE_FAST_CACHE_CHECK = true;
            // No outside proxy service is queried; the proxy test puts its verdict straight into
            // the cache.
            antibot.ANTI_PROXY_CHECK.SERVICES.PROXY_CHECK_IO.ENABLED = false;
            // built, but on only during an attack unless a test turns it on
            antibot.DIRECT_CONNECTION_CHECK.MODE = 0;
        });
        // Failed-check events go into the list shared with FallCheckFlowTest, which the timeout
        // test reads.
        ProxyServer.getInstance().getPluginManager().registerListener(null, new FallCheckFlowTest.Recorder());
    }

    /**
     * Logs a client in through the host's InitialHandler. The channel comes back through
     * holder[0], and the handler is the return value.
     */
    static InitialHandler login(EmbeddedChannel[] holder, String ip, int version, String name) throws Exception {
        InitialHandler handler = new InitialHandler(BungeeCord.getInstance(), null);
        HandlerBoss boss = new HandlerBoss();
        boss.setHandler(handler);
        EmbeddedChannel channel = new EmbeddedChannel(boss);
        channel.pipeline().addFirst("timeout", new ReadTimeoutHandler(30));
        holder[0] = channel;
        // Each test uses its own address, so limiter counts and cached verdicts from other tests
        // do not reach it.
        handler.getCh().setRemoteAddress(new InetSocketAddress(InetAddress.getByName(ip), 40000));
        // Next state 2 is login, so the LoginRequest that follows is handled as a login.
        handler.handle(new Handshake(version, "localhost", 25565, 2));
        handler.handle(new LoginRequest(name, null, null));
        // Runs the work the login queued on the channel's loop, so its writes are in the outbound
        // queue before the caller reads them.
        channel.runPendingTasks();
        return handler;
    }

    /**
     * The ids of the packets written, in order; -1 for a packet object the host would encode.
     * Frames carry the compression header once the login's set compression (0x03) was sent.
     */
    static List<Integer> packetIds(EmbeddedChannel channel, List<Object> objects) throws Exception {
        List<Integer> ids = new ArrayList<>();
        boolean compressed = false;
        Object msg;
        // Drains the whole outbound queue. A second call only sees packets written after this one.
        while ((msg = channel.readOutbound()) != null) {
            if (msg instanceof ReadyByteBuf || msg instanceof ByteBuf) {
                // Reads from a duplicate, so the message's own buffer keeps its reader index.
                ByteBuf frame = (msg instanceof ReadyByteBuf ? ((ReadyByteBuf) msg).getByteBuf() : (ByteBuf) msg).duplicate();
                int id = frameId(frame, compressed);
                // Frames are read as compressed only after the first 0x03. Later frames with that
                // id do not switch the flag back.
                compressed |= !compressed && id == 0x03;
                ids.add(id);
            } else {
                objects.add(msg);
                ids.add(-1);
            }
        }
        return ids;
    }

    /**
     * The frame is read as length, then the data length when compressed, then the body. A data
     * length of 0 means the body was left uncompressed.
     */
    static int frameId(ByteBuf frame, boolean compressed) throws Exception {
        // Skips the frame length.
        DefinedPacket.readVarInt(frame);
        int dataLength = compressed ? DefinedPacket.readVarInt(frame) : 0;
        if (dataLength == 0) {
            return DefinedPacket.readVarInt(frame);
        }
        byte[] in = new byte[frame.readableBytes()];
        frame.readBytes(in);
        Inflater inflater = new Inflater();
        inflater.setInput(in);
        // The buffer is sized to the declared uncompressed length, and only the leading id varint
        // is read from it.
        byte[] out = new byte[dataLength];
        inflater.inflate(out);
        // Frees the inflater's native memory, which is not tied to garbage collection.
        inflater.end();
        return DefinedPacket.readVarInt(io.netty.buffer.Unpooled.wrappedBuffer(out));
    }

    @Test
    void firstJoinGoesToTheFilterAndSpawns() throws Exception {
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        InitialHandler handler = login(channel, "127.0.1.11", 47, "FirstJoiner");
        List<Object> objects = new ArrayList<>();
        List<Integer> ids = packetIds(channel[0], objects);

        assertNotNull(nullCordX.getUserManager().getCheckingUserByName("FirstJoiner"));
        assertFalse(handler.isLoginFinished());
        assertInstanceOf(LoginSuccess.class, objects.get(0));
        // set compression (login 0x03), then join game (0x01), spawn position (0x05), and
        // empty chunks (0x21) around the spawn
        assertEquals(List.of(0x03, -1, 0x01, 0x05), ids.subList(0, 4));
        assertEquals(9, ids.stream().filter(id -> id == 0x21).count());
        assertTrue(channel[0].isActive());
    }

    @Test
    void whitelistedNamePassesWithoutTheFilter() throws Exception {
        nullCordX.getUserManager().addPlayerToWhitelist("Trusted");
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        InitialHandler handler = login(channel, "127.0.1.12", 47, "Trusted");

        assertTrue(handler.isLoginFinished());
        assertNull(nullCordX.getUserManager().getCheckingUserByName("Trusted"));
        assertInstanceOf(LoginSuccess.class, channel[0].readOutbound());
    }

    @Test
    void addressOverTheCheckLimitIsKicked() throws Exception {
        InetAddress address = InetAddress.getByName("127.0.1.13");
        // 50 recorded checks for this address and name put it over the limit before it logs in.
        for (int i = 0; i < 50; i++) {
            nullCordX.getAntiBotCheckLimiter().increaseOrAdd(address, "Repeater");
        }
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        InitialHandler handler = login(channel, "127.0.1.13", 47, "Repeater");
        List<Object> objects = new ArrayList<>();
        List<Integer> ids = packetIds(channel[0], objects);

        assertFalse(handler.isLoginFinished());
        // Kicked before it could enter the filter.
        assertNull(nullCordX.getUserManager().getCheckingUserByName("Repeater"));
        // a login disconnect (0x00) and the channel closed
        assertEquals(List.of(0x00), ids);
        assertFalse(channel[0].isActive());
    }

    /**
     * A 1.8 login from the address is refused with the login disconnect cached for the kick type.
     */
    private static void assertKickedAtLogin(String ip, String name, KickType type) throws Exception {
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        login(channel, ip, 47, name);
        // The expected bytes are the cached login-state kick for the default language at protocol
        // 47. ByteBuf equality compares the readable content, so the written kick must match it
        // byte for byte.
        ByteBuf kick = nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(nullCordX.getLanguageManager().getDefaultLanguage())
                .getKickMessages().get(Protocol.LOGIN).get(type).getByteBufByProtocol(47);
        Object written = channel[0].readOutbound();
        assertInstanceOf(ReadyByteBuf.class, written, type.name());
        assertEquals(kick, ((ReadyByteBuf) written).getByteBuf(), type.name());
        assertFalse(channel[0].isActive(), type.name());
    }

    @Test
    void cachedBlockedLookupsUnpingedAddressAndNameInTheFilterAreKicked() throws Exception {
        // the look-ups' fast cache is switched on within a second while the normal list uses them
        for (int i = 0; i < 50 && !(nullCordX.getAntiCountryManager().canUseFastCacheCheck(false)
                && nullCordX.getAntiASNManager().canUseFastCacheCheck(false) && nullCordX.getAntiProxyManager().canUseFastCacheCheck(false)); i++) {
            Thread.sleep(100);
        }
        // verdicts stored as the checks store them: DE is not an allowed country, AS15169 is blocked
        nullCordX.getAntiCountryManager().lookup(InetAddress.getByName("127.0.1.14")).setCachedResult(new CountryResultData("DE", MaxMindResult.SUCCESSFULLY));
        // US is allowed, so this address is let into the filter and gives the name used by the
        // duplicate-name kick below.
        nullCordX.getAntiCountryManager().lookup(InetAddress.getByName("127.0.1.15")).setCachedResult(new CountryResultData("US", MaxMindResult.SUCCESSFULLY));
        nullCordX.getAntiASNManager().lookup(InetAddress.getByName("127.0.1.16")).setCachedResult(new ASNResultData(15169L, MaxMindResult.SUCCESSFULLY));
        nullCordX.getAntiProxyManager().lookupProxy(InetAddress.getByName("127.0.1.17")).setCachedResult(ProxyResult.DETECTED);
        assertKickedAtLogin("127.0.1.14", "Abroad", KickType.COUNTRY);
        assertKickedAtLogin("127.0.1.16", "Hosted", KickType.ASN);
        assertKickedAtLogin("127.0.1.17", "Tunneled", KickType.PROXY);
        login(new EmbeddedChannel[1], "127.0.1.15", 47, "Local");
        assertTrue(nullCordX.getUserManager().isUserOnChecking("Local"));
        // Another address with the same name in lower case is kicked, so a name already in the
        // filter is matched regardless of case.
        assertKickedAtLogin("127.0.1.18", "local", KickType.ALREADY_CONNECTED);

        // an address that did not ping first, while the check is always on
        AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.MODE = 1;
        try {
            assertKickedAtLogin("127.0.1.19", "Unpinged", KickType.DIRECT_CONNECTION);
        } finally {
            AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.MODE = 0;
        }
    }

    @Test
    void checkedUserPassesFromHisAddressAndIsCheckedAgainFromAnother() throws Exception {
        // stored as a passed check stores him
        nullCordX.getUserManager().saveCachedUser("Returner", InetAddress.getByName("127.0.1.20"), true).setAllowJoin(true);

        assertTrue(login(new EmbeddedChannel[1], "127.0.1.20", 47, "Returner").isLoginFinished());
        assertFalse(nullCordX.getUserManager().isUserOnChecking("Returner"));
        assertFalse(login(new EmbeddedChannel[1], "127.0.1.21", 47, "Returner").isLoginFinished());
        assertTrue(nullCordX.getUserManager().isUserOnChecking("Returner"));
    }

    @Test
    void silentPlayerInTheFilterIsKickedWhenTheTimeIsUp() throws Exception {
        int timeout = AntibotSettings.IMP.ANTIBOT.MODES.JAVA.TIME_OUT;
        // The time-out is taken when the user enters the filter, so it can be restored right after
        // login and before the wait.
        AntibotSettings.IMP.ANTIBOT.MODES.JAVA.TIME_OUT = 100;
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        try {
            login(channel, "127.0.1.22", 47, "Silent");
        } finally {
            AntibotSettings.IMP.ANTIBOT.MODES.JAVA.TIME_OUT = timeout;
        }
        // the filter's timer runs every second
        for (int i = 0; i < 50 && nullCordX.getUserManager().isUserOnChecking("Silent"); i++) {
            Thread.sleep(100);
        }

        assertFalse(channel[0].isActive());
        assertTrue(FallCheckFlowTest.EVENTS.stream().anyMatch(event -> event instanceof UserFailedCheckEvent
                && ((UserFailedCheckEvent) event).getUser().getName().equals("Silent")
                && ((UserFailedCheckEvent) event).getKickType() == KickType.TIMED_OUT), FallCheckFlowTest.EVENTS.toString());
    }
}
