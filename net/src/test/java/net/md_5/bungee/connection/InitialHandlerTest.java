package net.md_5.bungee.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.ReadTimeoutException;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.StatusRequest;
import net.md_5.bungee.protocol.packet.StatusResponse;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.blacklist.BlacklistManager;
import net.caltano.nullcordx.cache.CachedMotdManager;
import net.caltano.nullcordx.cache.MotdCacheType;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.CustomYamlConfig;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.netty.ChannelStatisticsAndPacketLimiterUpstreamHandler;
import net.caltano.nullcordx.netty.ChannelStatisticsDownstreamHandler;
import net.caltano.nullcordx.netty.PacketLimit;
import net.caltano.nullcordx.protocol.ReadyByteBuf;
import net.caltano.nullcordx.statistics.NetworkStatisticsImpl;
import net.caltano.nullcordx.tasks.ScheduledCounter;

/**
 * The host's handler with the anti-bot: a status ping is answered from the MOTD cache, with the
 * online count the booster setting gives, and lets the address log in directly; a banned address
 * is refused when it connects. Also the client channel's packet limiter and the traffic statistics.
 */
class InitialHandlerTest {

    private static NullCordXImpl nullCordX;

    @TempDir
    static Path folder;

    @BeforeAll
    static void start() throws Exception {
        // the server icon the settings name, for the answers the ping event makes
        Path icon = folder.resolve("icon.png");
        // A blank 64x64 PNG is enough; only the favicon's data-URL prefix is checked.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", icon.toFile());
        // two players online, counted as three by the booster
        BungeeCord bungee = new BungeeCord() {
            @Override
            public int getOnlineCount() {
                return 2;
            }
        };
        bungee.setConfigurationAdapter(new CustomYamlConfig());
        bungee.loadConfig();
        nullCordX = ProxyTestSupport.start(bungee, n -> {
            // Mode 1 is the one the first test expects to give FULL_CUSTOM; the parameterized test
            // sets the others and restores 1.
            MotdSettings.IMP.MOTD.MODE = 1;
            AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.MODE = 0;
            ConfigSettings.IMP.ONLINE_BOOSTER = 1.5;
            ConfigSettings.IMP.SERVER_ICON_NAME = icon.toString();
        });
    }

    /**
     * The channel comes back through the array because the handler is the return value.
     */
    private static InitialHandler connect(EmbeddedChannel[] channel, String ip) throws Exception {
        InitialHandler handler = new InitialHandler(BungeeCord.getInstance(), BungeeCord.getInstance().getConfig().getListenersList().get(0));
        HandlerBoss boss = new HandlerBoss();
        boss.setHandler(handler);
        channel[0] = channel(ip, boss);
        // Next state 1, so the handler takes a status request next.
        handler.handle(new Handshake(765, "localhost", 25565, 1));
        return handler;
    }

    private static EmbeddedChannel channel(String ip, ChannelHandler... handlers) throws Exception {
        SocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 40000);
        // Gives the embedded channel the test's client address, which the handler reads.
        return new EmbeddedChannel(handlers) {
            @Override
            protected SocketAddress remoteAddress0() {
                return address;
            }
        };
    }

    private static Object ping(String ip) throws Exception {
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        connect(channel, ip).handle(new StatusRequest());
        // The first object the handler wrote, or null if none.
        return channel[0].readOutbound();
    }

    @Test
    void pingIsAnsweredFromTheCacheAndMarksTheAddress() throws Exception {
        assertSame(MotdCacheType.FULL_CUSTOM, nullCordX.getCachedMotdManager().getType());
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        InitialHandler pinged = connect(channel, "127.0.0.2");
        InitialHandler notPinged = connect(new EmbeddedChannel[1], "127.0.0.3");
        // Read before the ping, so the check holds whatever earlier tests counted.
        long pings = nullCordX.getStatisticsManager().getPingStatistics().getCounter();

        pinged.handle(new StatusRequest());

        Object answer = channel[0].readOutbound();
        assertTrue(answer instanceof ReadyByteBuf, String.valueOf(answer));
        ByteBuf cached = nullCordX.getCachedMotdManager().getMotdByProtocol(765).getMotd().getByteBufByProtocol(765);
        assertNotNull(cached);
        // The same bytes as the cached status frame for protocol 765.
        assertEquals(cached, ((ReadyByteBuf) answer).getByteBuf());
        assertEquals(pings + 1, nullCordX.getStatisticsManager().getPingStatistics().getCounter());

        // The address that pinged first counts as not connecting directly; the one that only sent
        // a handshake does.
        assertFalse(nullCordX.getAntiBotDirectConnection().isDirectConnected(pinged));
        assertTrue(nullCordX.getAntiBotDirectConnection().isDirectConnected(notPinged));
    }

    @Test
    void bannedAddressIsRefused() throws Exception {
        // (loopback addresses are exempt from bans by default; these channels carry no traffic)
        nullCordX.getBlacklistManager().blackList(InetAddress.getByName("192.0.2.4"), "test");
        EmbeddedChannel[] banned = new EmbeddedChannel[1];
        EmbeddedChannel[] other = new EmbeddedChannel[1];
        connect(banned, "192.0.2.4");
        connect(other, "192.0.2.5");

        // Closed while connecting, before any packet.
        assertFalse(banned[0].isOpen());
        assertTrue(other[0].isOpen());
    }

    @Test
    void anExceptionBansTheAddressUnlessListedAndItsKickMayHideIt() throws Exception {
        EmbeddedChannel[] failing = new EmbeddedChannel[1];
        EmbeddedChannel[] timedOut = new EmbeddedChannel[1];
        // A second handshake, with next state 2, moves both to login.
        connect(failing, "192.0.2.6").handle(new Handshake(765, "localhost", 25565, 2));
        connect(timedOut, "192.0.2.7").handle(new Handshake(765, "localhost", 25565, 2));
        // Restored in finally so later tests see the default; the timed-out channel fails after
        // the reset and so shows the exception's name.
        ConfigSettings.IMP.HIDE_EXCEPTION_ON_CONNECTION_ERROR = true;
        try {
            failing[0].pipeline().fireExceptionCaught(new IllegalStateException("internal detail"));
        } finally {
            ConfigSettings.IMP.HIDE_EXCEPTION_ON_CONNECTION_ERROR = false;
        }
        timedOut[0].pipeline().fireExceptionCaught(ReadTimeoutException.INSTANCE);

        BlacklistManager blacklist = nullCordX.getBlacklistManager();
        // Any exception not listed in the settings bans the address.
        assertTrue(blacklist.isBlacklisted(InetAddress.getByName("192.0.2.6")));
        // the settings list the read timeout: not banned
        assertFalse(blacklist.isBlacklisted(InetAddress.getByName("192.0.2.7")));
        assertEquals(BungeeCord.getInstance().getTranslationComponent("error_occurred_connection").toPlainText(),
                ((Kick) failing[0].readOutbound()).getMessage().toPlainText());
        assertEquals(ReadTimeoutException.class.getSimpleName(), ((Kick) timedOut[0].readOutbound()).getMessage().toPlainText());
    }

    /**
     * The modes whose answer the ping event makes: cached per address, cached per protocol for all
     * addresses, or not cached at all.
     */
    @ParameterizedTest
    @CsvSource({"0, CACHE_PLUGINS", "2, CACHE_PLUGINS_GLOBAL", "3, DISABLED"})
    void otherModesAnswerWithThePingEventsResponse(int mode, MotdCacheType type) throws Exception {
        CachedMotdManager motd = nullCordX.getCachedMotdManager();
        MotdSettings.IMP.MOTD.MODE = mode;
        // The cache type follows the new mode only after reload.
        motd.reload(nullCordX.getLoadingExecutor());
        try {
            assertSame(type, motd.getType());
            // Each mode uses its own addresses, so no earlier answer is cached for them.
            Object first = ping("127.0.1." + mode);
            Object again = ping("127.0.1." + mode);
            // A different address, whose answer only the global cache shares.
            Object other = ping("127.0.2." + mode);

            BungeeCord bungee = BungeeCord.getInstance();
            ListenerInfo listener = bungee.getConfig().getListenersList().get(0);
            JsonObject json = JsonParser.parseString(json(first)).getAsJsonObject();
            assertEquals(bungee.getNameWithVersion(), json.getAsJsonObject("version").get("name").getAsString());
            assertEquals(765, json.getAsJsonObject("version").get("protocol").getAsInt());
            // Two players times the booster 1.5.
            assertEquals(3, json.getAsJsonObject("players").get("online").getAsInt());
            assertEquals(listener.getMaxPlayers(), json.getAsJsonObject("players").get("max").getAsInt());
            assertTrue(json.get("description").toString().contains(ChatColor.stripColor(listener.getMotd())), json.toString());
            assertTrue(json.get("favicon").getAsString().startsWith("data:image/png;base64,"));
            // Cached modes send the same buffer again to the same address; DISABLED builds a new
            // answer each time.
            assertEquals(type != MotdCacheType.DISABLED, source(first) == source(again));
            assertEquals(type == MotdCacheType.CACHE_PLUGINS_GLOBAL, source(first) == source(other));
        } finally {
            // Back to mode 1 and its cache for the other tests.
            MotdSettings.IMP.MOTD.MODE = 1;
            motd.reload(nullCordX.getLoadingExecutor());
        }
    }

    /** The cached buffer an answer was sent from, or the answer itself. */
    private static Object source(Object answer) {
        return answer instanceof ReadyByteBuf ? ((ReadyByteBuf) answer).getByteBuf().unwrap() : answer;
    }

    private static String json(Object answer) {
        if (answer instanceof StatusResponse) {
            return ((StatusResponse) answer).getResponse();
        }
        // duplicate shares the bytes but not the indexes, so reading here leaves the cached
        // buffer's reader index alone.
        ByteBuf frame = ((ReadyByteBuf) answer).getByteBuf().duplicate();
        // Skips the frame length, then the one-byte packet id.
        DefinedPacket.readVarInt(frame);
        frame.readByte();
        return DefinedPacket.readString(frame);
    }

    @Test
    void packetLimiterClosesClientsOverTheSettingsLimitsAndTrafficIsCounted() throws Exception {
        ConfigSettings.PROTECTION.ANTIEXPLOIT limits = ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT;
        // Arguments: per-packet byte limit, bytes per second, packets per second.
        PacketLimit limit = new PacketLimit(limits.MAX_BYTES, limits.MAX_PACKET_BYTES_PER_SECOND, limits.MAX_PACKETS_PER_SECOND);
        EmbeddedChannel[] clients = new EmbeddedChannel[4];
        for (int i = 0; i < clients.length; i++) {
            ChannelStatisticsAndPacketLimiterUpstreamHandler limiter = new ChannelStatisticsAndPacketLimiterUpstreamHandler();
            limiter.setPacketLimit(limit);
            clients[i] = channel("192.0.2.2" + i, limiter);
        }
        NetworkStatisticsImpl up = nullCordX.getStatisticsManager().getUpstreamNetworkStatistics();
        NetworkStatisticsImpl down = nullCordX.getStatisticsManager().getDownstreamNetworkStatistics();
        long[] before = {up.getTotalChannelReadPackets(), up.getTotalChannelReadBytes(), up.getTotalChannelWritePackets(),
                up.getTotalChannelWriteBytes(), down.getTotalChannelReadPackets(), down.getTotalChannelReadBytes(),
                down.getTotalChannelWritePackets(), down.getTotalChannelWriteBytes()};

        // all within one second of the counter the limits are kept per
        int second = ScheduledCounter.getInstance().getCurrentSecond();
        // Waits for the next second to begin, so the whole burst falls within one second of the
        // counter.
        while (ScheduledCounter.getInstance().getCurrentSecond() == second) {
            Thread.sleep(1);
        }
        // MAX_PACKETS_PER_SECOND packets of this size stay within the byte rate: with 1000 bytes
        // and 100 packets a second, 100 packets of 10 bytes.
        int small = limits.MAX_PACKET_BYTES_PER_SECOND / limits.MAX_PACKETS_PER_SECOND;
        // The number of MAX_BYTES packets that just reach the byte rate.
        int fullSized = limits.MAX_PACKET_BYTES_PER_SECOND / limits.MAX_BYTES;
        // Client 0 reaches both limits exactly; client 1 reaches the packet count with one-byte
        // packets.
        for (int i = 0; i < limits.MAX_PACKETS_PER_SECOND; i++) {
            clients[0].writeInbound(Unpooled.buffer().writeZero(small));
            clients[1].writeInbound(Unpooled.buffer().writeZero(1));
        }
        for (int i = 0; i < fullSized; i++) {
            clients[2].writeInbound(Unpooled.buffer().writeZero(limits.MAX_BYTES));
        }
        assertTrue(clients[1].isOpen() && clients[2].isOpen());
        // One more packet puts client 1 over the packet rate and client 2 over the byte rate;
        // client 3's single packet is over MAX_BYTES.
        clients[1].writeInbound(Unpooled.buffer().writeZero(1));
        clients[2].writeInbound(Unpooled.buffer().writeZero(limits.MAX_BYTES));
        clients[3].writeInbound(Unpooled.buffer().writeZero(limits.MAX_BYTES + 1));
        assertTrue(clients[0].isOpen());
        assertFalse(clients[1].isOpen());
        assertFalse(clients[2].isOpen());
        assertFalse(clients[3].isOpen());

        // Writes to a client channel count as upstream writes.
        clients[0].writeOutbound(Unpooled.buffer().writeZero(10));
        // A backend channel counts as downstream.
        EmbeddedChannel backend = new EmbeddedChannel(new ChannelStatisticsDownstreamHandler());
        backend.writeInbound(Unpooled.buffer().writeZero(7));
        backend.writeOutbound(Unpooled.buffer().writeZero(9), Unpooled.buffer().writeZero(9));
        // Packets that closed a channel are counted too. With N = MAX_PACKETS_PER_SECOND: N from
        // client 0, N + 1 from client 1, fullSized + 1 from client 2, 1 from client 3.
        int packets = limits.MAX_PACKETS_PER_SECOND * 2 + 1 + fullSized + 1 + 1;
        // Bytes in the same way: N × small, N + 1 single bytes, (fullSized + 1) × MAX_BYTES, and
        // MAX_BYTES + 1.
        long bytes = (long) limits.MAX_PACKETS_PER_SECOND * (small + 1) + 1 + (fullSized + 2L) * limits.MAX_BYTES + 1;
        assertEquals(packets, up.getTotalChannelReadPackets() - before[0]);
        assertEquals(bytes, up.getTotalChannelReadBytes() - before[1]);
        assertEquals(1, up.getTotalChannelWritePackets() - before[2]);
        assertEquals(10, up.getTotalChannelWriteBytes() - before[3]);
        assertEquals(1, down.getTotalChannelReadPackets() - before[4]);
        assertEquals(7, down.getTotalChannelReadBytes() - before[5]);
        assertEquals(2, down.getTotalChannelWritePackets() - before[6]);
        assertEquals(18, down.getTotalChannelWriteBytes() - before[7]);
        for (EmbeddedChannel channel : clients) {
            // Releases the buffers still queued in the channels.
            channel.finishAndReleaseAll();
        }
        backend.finishAndReleaseAll();
    }
}
