package net.caltano.nullcordx.antibot.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.events.UserCheckedSuccessfullyEvent;
import net.caltano.nullcordx.api.events.UserFailedCheckEvent;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.ClientSettings;

import org.junit.jupiter.api.Test;

/**
 * The fall check on a 1.8 client: a player who keeps hovering at one height instead of falling
 * fails the check and is kicked.
 */
class FallCheckFlowTest {

    /** Records the outcome events of the checks. */
    public static class Recorder implements Listener {
        final List<Object> events = new ArrayList<>();

        @EventHandler
        public void onFailed(UserFailedCheckEvent event) {
            events.add(event);
        }

        @EventHandler
        public void onChecked(UserCheckedSuccessfullyEvent event) {
            events.add(event);
        }
    }

    static void receive(EmbeddedChannel channel, DefinedPacket packet) {
        channel.writeInbound(new PacketWrapper(packet, Unpooled.buffer(), Protocol.FILTER));
        channel.runPendingTasks();
    }

    @Test
    void hoveringPlayerFailsTheFallCheck() throws Exception {
        NullCordXImpl nullCordX = ProxyTestSupport.startProxy(n -> AntibotSettings.IMP.ANTIBOT.MODES.JAVA.NORMAL = List.of("fast-fall"));
        Recorder recorder = new Recorder();
        ProxyServer.getInstance().getPluginManager().registerListener(null, recorder);
        List<Object> events = recorder.events;
        EmbeddedChannel[] holder = new EmbeddedChannel[1];
        LoginGateTest.login(holder, "127.0.1.31", 47, "Hoverer");
        EmbeddedChannel channel = holder[0];
        assertTrue(nullCordX.getUserManager().isUserOnChecking("Hoverer"));

        // the check starts with the client's settings; the client lands on the spawn block and
        // takes the teleport to the fall's start (1.8 has no teleport confirm)
        receive(channel, new ClientSettings("en_us", (byte) 8, 0, true, (byte) 0, (byte) 127, 1, false, true));
        receive(channel, new PlayerPositionAndLookPacket(0, 100, 0, 0, 0, true));
        receive(channel, new PlayerPositionAndLookPacket(0, 100, 0, 0, 0, false));
        for (int i = 0; i < 15 && channel.isActive(); i++) {
            receive(channel, new PlayerPositionPacket(0, 100, 0, false));
        }

        assertEquals(1, events.size(), events.toString());
        assertTrue(events.get(0) instanceof UserFailedCheckEvent);
        assertEquals(KickType.FAILED_FALLING, ((UserFailedCheckEvent) events.get(0)).getKickType());
        assertFalse(channel.isActive());
    }
}
