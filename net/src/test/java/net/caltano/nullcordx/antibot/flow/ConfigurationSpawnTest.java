package net.caltano.nullcordx.antibot.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.FinishConfiguration;
import net.md_5.bungee.protocol.packet.LoginAcknowledged;
import net.md_5.bungee.protocol.packet.PluginMessage;

import org.junit.jupiter.api.Test;

/**
 * The spawn of a 1.20.3 client (protocol 765) in the filter: the configuration phase comes first,
 * and the world only after both sides finished it.
 */
class ConfigurationSpawnTest {

    static void receive(EmbeddedChannel channel, DefinedPacket packet, Protocol protocol) {
        // An empty buffer: the packet is handed over already decoded. Running pending tasks makes
        // the proxy's replies readable at once.
        channel.writeInbound(new PacketWrapper(packet, Unpooled.buffer(), protocol));
        channel.runPendingTasks();
    }

    /** The ids written since the last call; all frames are compressed ones after set compression. */
    private static List<Integer> compressedIds(EmbeddedChannel channel) throws Exception {
        List<Integer> ids = new ArrayList<>();
        Object msg;
        while ((msg = channel.readOutbound()) != null) {
            // Only written frames are counted; other outbound objects are skipped.
            if (msg instanceof net.caltano.nullcordx.protocol.ReadyByteBuf) {
                // duplicate() leaves the reader index of the written buffer untouched.
                ids.add(LoginGateTest.frameId(((net.caltano.nullcordx.protocol.ReadyByteBuf) msg).getByteBuf().duplicate(), true));
            }
        }
        return ids;
    }

    @Test
    void configurationPhaseComesBeforeTheWorld() throws Exception {
        NullCordXImpl nullCordX = ProxyTestSupport.startProxy(n -> { });
        EmbeddedChannel[] holder = new EmbeddedChannel[1];
        LoginGateTest.login(holder, "127.0.1.21", 765, "NewClient");
        EmbeddedChannel channel = holder[0];
        List<Object> objects = new ArrayList<>();
        // set compression and login success only: no world before the configuration
        assertEquals(List.of(0x03, -1), LoginGateTest.packetIds(channel, objects));
        assertTrue(nullCordX.getUserManager().isUserOnChecking("NewClient"));

        receive(channel, new LoginAcknowledged(), Protocol.LOGIN);
        // configuration plugin message (0x00) and registry data (0x05)
        assertEquals(List.of(0x00, 0x05), compressedIds(channel));

        receive(channel, new ClientSettings("en_us", (byte) 8, 0, true, (byte) 0, (byte) 127, 1, false, true), Protocol.CONFIGURATION_FILTER);
        // The settings alone trigger nothing: finishing waits for the brand too.
        assertEquals(List.of(), compressedIds(channel));
        ByteBuf brand = Unpooled.buffer();
        DefinedPacket.writeString("vanilla", brand);
        receive(channel, new PluginMessage("minecraft:brand", DefinedPacket.toArray(brand), false), Protocol.CONFIGURATION_FILTER);
        // FinishConfiguration (0x02) once both arrived
        assertEquals(List.of(0x02), compressedIds(channel));

        receive(channel, new FinishConfiguration(), Protocol.CONFIGURATION_FILTER);
        // then the world: join game (0x29), spawn position (0x54), the empty chunks (0x25) and the
        // player's position (0x3E)
        List<Integer> world = compressedIds(channel);
        // Only these two have a fixed place; the rest are counted or searched.
        assertEquals(List.of(0x29, 0x54), world.subList(0, 2));
        assertEquals(9, world.stream().filter(id -> id == 0x25).count());
        assertTrue(world.contains(0x3E));
        // A client that went through the configuration phase is still connected.
        assertTrue(channel.isActive());
    }
}
