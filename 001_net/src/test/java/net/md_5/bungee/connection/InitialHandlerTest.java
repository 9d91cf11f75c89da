package net.md_5.bungee.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.StatusRequest;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.cache.MotdCacheType;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.protocol.ReadyByteBuf;

/**
 * The host's handler with the anti-bot: a status ping is answered from the MOTD cache and lets the
 * address log in directly; a banned address is refused when it connects.
 */
class InitialHandlerTest {

    private static NullCordXImpl nullCordX;

    @BeforeAll
    static void start() throws Exception {
        nullCordX = ProxyTestSupport.startProxy(n -> {
            MotdSettings.IMP.MOTD.MODE = 1;
            AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.MODE = 0;
        });
    }

    private static InitialHandler connect(EmbeddedChannel[] channel, String ip) throws Exception {
        InitialHandler handler = new InitialHandler(BungeeCord.getInstance(), BungeeCord.getInstance().getConfig().getListenersList().get(0));
        HandlerBoss boss = new HandlerBoss();
        boss.setHandler(handler);
        SocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 40000);
        channel[0] = new EmbeddedChannel(boss) {
            @Override
            protected SocketAddress remoteAddress0() {
                return address;
            }
        };
        handler.handle(new Handshake(765, "localhost", 25565, 1));
        return handler;
    }

    @Test
    void pingIsAnsweredFromTheCacheAndMarksTheAddress() throws Exception {
        assertSame(MotdCacheType.FULL_CUSTOM, nullCordX.getCachedMotdManager().getType());
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        InitialHandler pinged = connect(channel, "127.0.0.2");
        InitialHandler notPinged = connect(new EmbeddedChannel[1], "127.0.0.3");

        pinged.handle(new StatusRequest());

        Object answer = channel[0].readOutbound();
        assertTrue(answer instanceof ReadyByteBuf, String.valueOf(answer));
        ByteBuf cached = nullCordX.getCachedMotdManager().getMotdByProtocol(765).getMotd().getByteBufByProtocol(765);
        assertNotNull(cached);
        assertEquals(cached, ((ReadyByteBuf) answer).getByteBuf());
        assertEquals(1, nullCordX.getStatisticsManager().getPingStatistics().getCounter());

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

        assertFalse(banned[0].isOpen());
        assertTrue(other[0].isOpen());
    }
}
