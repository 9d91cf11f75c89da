package net.caltano.nullcordx.antibot.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.antibot.virtual.checks.FallCheck;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.events.UserCheckedSuccessfullyEvent;
import net.caltano.nullcordx.api.events.UserFailedCheckEvent;
import net.caltano.nullcordx.cache.CachedFallData;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.protocol.ReadyByteBuf;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.TeleportConfirmPacket;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.FinishConfiguration;
import net.md_5.bungee.protocol.packet.LoginAcknowledged;
import net.md_5.bungee.protocol.packet.PluginMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The fall check on a 1.8 client (and a 1.20.3 one for the pass). A player who keeps hovering at
 * one height fails and is kicked; one who falls as gravity makes him, landing on the check's
 * platforms, passes and goes on with his login, unless he gets through the check's ticks faster
 * than they take. The check is cut to 40 ticks (at least 1500 ms), and players pass without a
 * rejoin.
 */
class FallCheckFlowTest {

    /**
     * Shared with CaptchaCheckFlowTest and never synchronized. It is cleared before each test.
     */
    static final List<Object> EVENTS = new ArrayList<>();
    private static NullCordXImpl nullCordX;

    /**
     * Public so the event bus can build it and call its handlers.
     */
    public static class Recorder implements Listener {
        @EventHandler
        public void onFailed(UserFailedCheckEvent event) {
            EVENTS.add(event);
        }

        @EventHandler
        public void onChecked(UserCheckedSuccessfullyEvent event) {
            EVENTS.add(event);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // a second language, as a user adds one; the hovering player's client asks for it
        Files.createDirectories(Paths.get("NullCordX", "translates"));
        // Only the not-player message is translated.
        Files.writeString(Paths.get("NullCordX", "translates", "messages_ru_ru.yml"), "messages:\n  nullcordx:\n    not-player: \"RU bot\"\n");
        nullCordX = ProxyTestSupport.startProxy(n -> {
            AntibotSettings.IMP.ANTIBOT.MODES.JAVA.NORMAL = List.of("fast-fall");
            // Players pass without a rejoin kick, so a pass fires a single event.
            AntibotSettings.IMP.ANTIBOT.REJOIN_AFTER_CHECK = -1;
            AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FALL_CHECK_TEMPLATES.get("fast-fall").MAX_CHECK_TIME = 40;
        });
        ProxyServer.getInstance().getPluginManager().registerListener(null, new Recorder());
    }

    @BeforeEach
    void clear() {
        EVENTS.clear();
    }

    static void receive(EmbeddedChannel channel, DefinedPacket packet) {
        channel.writeInbound(new PacketWrapper(packet, Unpooled.buffer(), Protocol.FILTER));
        channel.runPendingTasks();
    }

    /**
     * Logs in and sends the client's settings; a 1.20.2+ client (764) sends them in the
     * configuration phase and then finishes it, as in ConfigurationSpawnTest.
     */
    static InitialHandler join(EmbeddedChannel[] holder, String ip, int version, String name, String locale) throws Exception {
        InitialHandler handler = LoginGateTest.login(holder, ip, version, name);
        ClientSettings settings = new ClientSettings(locale, (byte) 8, 0, true, (byte) 0, (byte) 127, 1, false, true);
        // Before 764 the settings go straight into the filter.
        if (version < 764) {
            receive(holder[0], settings);
            return handler;
        }
        ConfigurationSpawnTest.receive(holder[0], new LoginAcknowledged(), Protocol.LOGIN);
        ConfigurationSpawnTest.receive(holder[0], settings, Protocol.CONFIGURATION_FILTER);
        // The brand "v" with its one-byte length, as writeString would write it.
        ConfigurationSpawnTest.receive(holder[0], new PluginMessage("minecraft:brand", new byte[] {1, 'v'}, false), Protocol.CONFIGURATION_FILTER);
        ConfigurationSpawnTest.receive(holder[0], new FinishConfiguration(), Protocol.CONFIGURATION_FILTER);
        return handler;
    }

    /**
     * Takes a teleport the proxy sent: a client after 1.8 first confirms it with the id the proxy
     * writes in its teleports, 1.8 only sends the position.
     */
    static void teleported(EmbeddedChannel channel, int version, PlayerPositionAndLookPacket position) {
        if (version > 47) {
            // Every teleport the proxy sends is assumed to carry this one id.
            receive(channel, new TeleportConfirmPacket(BungeeCord.getInstance().getNullCordX().getCheckingFactories().getWaitingTeleportId()));
        }
        receive(channel, position);
    }

    /**
     * Logs in and starts the check: the client lands on the spawn block and takes the teleport to
     * the fall's start.
     */
    private static InitialHandler startFall(EmbeddedChannel[] holder, String ip, int version, String name, double y, String locale) throws Exception {
        InitialHandler handler = join(holder, ip, version, name, locale);
        assertTrue(nullCordX.getUserManager().isUserOnChecking(name));
        // On ground: the client lands on the spawn block.
        teleported(holder[0], version, new PlayerPositionAndLookPacket(0, y, 0, 0, 0, true));
        // Not on ground: this answers the teleport to the fall's start.
        teleported(holder[0], version, new PlayerPositionAndLookPacket(0, y, 0, 0, 0, false));
        return handler;
    }

    /**
     * Falls from the spawn height as gravity makes a client fall, 3.92 * (1 - 0.98^tick) in a tick;
     * he lands on the platform the check picked for this fall where its block has a height (he
     * falls through one without) and takes the teleport back up whenever the check sends one.
     */
    private static void fall(EmbeddedChannel channel, String name) throws Exception {
        VirtualConnector connector = nullCordX.getUserManager().getCheckingUserByName(name);
        // Reads the check's private platform. Renaming the field breaks this test.
        Field platformField = FallCheck.class.getDeclaredField("cachedFallData");
        platformField.setAccessible(true);
        double spawn = AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FALL_CHECK_TEMPLATES.get("fast-fall").SPAWN_HEIGHT;
        double y = spawn;
        int tick = 0;
        // At most 200 moves, stopping as soon as the player leaves the check.
        for (int i = 0; i < 200 && nullCordX.getUserManager().isUserOnChecking(name); i++) {
            // Tick 1 falls 3.92 * 0.02 = 0.0784 and tick 2 falls 3.92 * 0.0396 ≈ 0.155,
            // approaching 3.92 per tick.
            y -= 3.92 * (1 - Math.pow(0.98, ++tick));
            CachedFallData platform = (CachedFallData) platformField.get(connector.getCurrentChecking());
            // No platform may be picked yet. A block of height 0 lets him fall through.
            boolean lands = platform != null && platform.getBlockType().getHeight() > 0 && y <= platform.getPlatformY() + platform.getBlockOffset();
            // On landing he reports the platform's top surface, on ground.
            receive(channel, new PlayerPositionPacket(0, lands ? platform.getPlatformY() + platform.getBlockOffset() : y, 0, lands));
            // landed, or fell below the reset height: the check teleports him back up
            if (nullCordX.getUserManager().isUserOnChecking(name) && connector.getWaitingTeleport() != null) {
                teleported(channel, connector.getProtocolVersion(), new PlayerPositionAndLookPacket(0, spawn, 0, 90, 0, false));
                // The fall restarts from rest at the spawn height.
                y = spawn;
                tick = 0;
            }
        }
    }

    @Test
    void hoveringPlayerFailsTheFallCheck() throws Exception {
        EmbeddedChannel[] holder = new EmbeddedChannel[1];
        startFall(holder, "127.0.1.31", 47, "Hoverer", 100, "ru_ru");
        EmbeddedChannel channel = holder[0];
        // The hovering player is kicked well before 15 moves.
        for (int i = 0; i < 15 && channel.isActive(); i++) {
            receive(channel, new PlayerPositionPacket(0, 100, 0, false));
        }

        assertEquals(1, EVENTS.size(), EVENTS.toString());
        assertTrue(EVENTS.get(0) instanceof UserFailedCheckEvent);
        assertEquals(KickType.FAILED_FALLING, ((UserFailedCheckEvent) EVENTS.get(0)).getKickType());
        assertFalse(channel.isActive());
        // kicked in his language
        Object kick = null;
        // The last object written is the kick.
        for (Object written; (written = channel.readOutbound()) != null; ) {
            kick = written;
        }
        // The kick matches the RU cached message for a 1.8 game state, so the locale from the
        // settings was used.
        assertEquals(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(LanguageType.RU_RU).getKickMessages()
                .get(Protocol.GAME).get(KickType.FAILED_FALLING).getByteBufByProtocol(47), ((ReadyByteBuf) kick).getByteBuf());
    }

    /** 1.8, and 1.20.3 through the configuration phase and confirming each teleport. */
    @ParameterizedTest
    @CsvSource({"47, 127.0.1.32", "765, 127.0.1.34"})
    void fallingPlayerIsCheckedAndGoesOn(int version, String ip) throws Exception {
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        String name = "Faller" + version;
        InitialHandler handler = startFall(channel, ip, version, name, 200, "en_us");
        // The check lasts at least 1500 ms. Without this wait the fall ends too soon and fails, as
        // in the test for falling too fast.
        Thread.sleep(1500);
        fall(channel[0], name);

        assertEquals(1, EVENTS.size(), EVENTS.toString());
        assertTrue(EVENTS.get(0) instanceof UserCheckedSuccessfullyEvent);
        assertTrue(nullCordX.getUserManager().getCachedUser(name).isAllowJoin());
        assertTrue(handler.isLoginFinished());
        assertTrue(channel[0].isActive());
    }

    @Test
    void playerFallingFasterThanTheTicksFails() throws Exception {
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        // No wait here, so the check's ticks pass faster than they take.
        startFall(channel, "127.0.1.33", 47, "Rusher", 200, "en_us");
        fall(channel[0], "Rusher");

        assertEquals(1, EVENTS.size(), EVENTS.toString());
        UserFailedCheckEvent event = (UserFailedCheckEvent) EVENTS.get(0);
        assertEquals(KickType.FAILED_FALLING, event.getKickType());
        assertEquals("Too fast fall check completed", event.getMessage());
        assertFalse(channel[0].isActive());
    }
}
