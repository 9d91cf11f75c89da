package net.caltano.nullcordx.antibot.flow;

import static net.caltano.nullcordx.antibot.flow.FallCheckFlowTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.antibot.captcha.CaptchaGeneratorTest;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.cache.CachedSpawnEntityItemFramePacket;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedCaptcha;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedPuzzle;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesPickCaptcha;
import net.caltano.nullcordx.api.events.UserCheckedSuccessfullyEvent;
import net.caltano.nullcordx.api.events.UserFailedCheckEvent;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.HandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.protocol.packets.EntityInteractPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientChat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Every captcha check in one java normal mode list, on a 1.8 client: one captcha of each type, so
 * its holder gives the answer the check was handed. A player answering each right passes the
 * chain; one answering wrong uses up the attempts of a check and is kicked. A 1.20.3 client
 * answers the hand captcha in the chat message packet of newer clients.
 */
class CaptchaCheckFlowTest {

    /**
     * The order matters: holder(i) and the parameterized cases index the generated captchas in
     * this same order.
     */
    private static final List<String> CHECKS = List.of("hand-captcha", "animated-hand-captcha", "framed-captcha",
            "animated-framed-captcha", "framed-puzzle", "animated-framed-puzzle", "pick-captcha");
    private static NullCordXImpl nullCordX;

    @BeforeAll
    static void start() throws Exception {
        CaptchaGeneratorTest.writePickGroups();
        nullCordX = ProxyTestSupport.startProxy(n -> {
            AntibotSettings.IMP.ANTIBOT.MODES.JAVA.NORMAL = CHECKS;
            // frames may be turned without waiting between clicks
            AntibotSettings.IMP.ANTIBOT.DIMENSION.ITEM_FRAME.MAX_ROTATION_COOLDOWN = -1;
            // One image per type: the check can only hand out that captcha, so its holder gives
            // the answer.
            HandCaptchaSettings.IMP.HAND_CAPTCHA.IMAGES_COUNT = 1;
            AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.IMAGES_COUNT = 1;
            FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.IMAGES_COUNT = 1;
            AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.IMAGES_COUNT = 1;
            FramedPuzzleSettings.IMP.FRAMED_PUZZLE.IMAGES_COUNT = 1;
            AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.IMAGES_COUNT = 1;
            PickCaptchaSettings.IMP.PICK_CAPTCHA.IMAGES_COUNT = 1;
            // only the main theme's group on the frames: a captcha without it would only be replaced
            PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_GROUPS_PER_CAPTCHA = 0;
            // no animation frames from the timer thread onto the test's channel, which is not thread-safe
            AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.ANIMATION_DELAY = 600_000;
            AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.ANIMATION_DELAY = 600_000;
            AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.ANIMATION_DELAY = 600_000;
        });
        // The events go into FallCheckFlowTest's shared list, which each test clears first.
        ProxyServer.getInstance().getPluginManager().registerListener(null, new FallCheckFlowTest.Recorder());
        // Holders are read only after generation has finished.
        CaptchaGeneratorTest.awaitGeneration(nullCordX.getCaptchaGenerator());
    }

    /** The holder of the one captcha of the i-th check of the list. */
    private static CaptchaHolderImpl<?> holder(int i) {
        // Index 0 is the only captcha, as IMAGES_COUNT is 1.
        return CaptchaGeneratorTest.allPackets(nullCordX.getCachedCaptchaManager()).get(i).getCaptchas()[0];
    }

    /** A player who logs in and sends his settings. */
    private static EmbeddedChannel join(String ip, int version, String name) throws Exception {
        // A one-element array lets join hand back the channel it creates.
        EmbeddedChannel[] holder = new EmbeddedChannel[1];
        FallCheckFlowTest.join(holder, ip, version, name, "en_us");
        return holder[0];
    }

    /** Takes the pending teleport with a position and look at the spawn (the default location). */
    private static void stand(EmbeddedChannel channel, int version) {
        FallCheckFlowTest.teleported(channel, version, new PlayerPositionAndLookPacket(7.5, 200, 7.5, 0, 0, true));
    }

    /**
     * Turns each puzzle frame to its stored rotation, or clicks each pick frame of the main theme,
     * then types the answer (any text where the answer lies in the frames); from 1.19 (759) the
     * client sends typed text as a chat message packet.
     */
    private static void solve(EmbeddedChannel channel, CaptchaHolderImpl<?> holder, int version) {
        Object captcha = holder.getCaptcha();
        if (captcha instanceof CachedFramesFramedCaptcha) {
            for (CachedSpawnEntityItemFramePacket frame : ((CachedFramesFramedCaptcha<?>) captcha).getEntityFrameData().getCachedItemFramesSpawn()) {
                int clicks = 0;
                if (captcha instanceof CachedFramesFramedPuzzle) {
                    // Each interact turns the frame one step, so the stored rotation is the number
                    // of clicks.
                    clicks = ((CachedFramesFramedPuzzle<?>) captcha).getRotationByMapId(frame.getMapId()).getRotation();
                } else if (captcha instanceof CachedFramesPickCaptcha) {
                    CachedFramesPickCaptcha<?> pick = (CachedFramesPickCaptcha<?>) captcha;
                    // A frame showing the main theme is clicked once. Any other frame is left
                    // alone.
                    clicks = pick.getMainTheme().equals(pick.getAnswerPerFrame().get(frame.getMapId())) ? 1 : 0;
                }
                for (int i = 0; i < clicks; i++) {
                    receive(channel, new EntityInteractPacket(frame.getEntityId(), 0, 0, 0, 0, 0, false));
                }
            }
        }
        // The framed checks have no typed answer. The text "any" is still sent, because typing is
        // what finishes the check.
        String answer = holder.getAnswer() == null ? null : holder.getAnswer().getAnswer();
        answer = answer == null ? "any" : answer;
        receive(channel, version < 759 ? new Chat(answer) : new ClientChat(answer, 0, 0, null, false, null, null));
    }

    @Test
    void rightAnswersPassEveryCaptchaCheck() throws Exception {
        FallCheckFlowTest.EVENTS.clear();
        EmbeddedChannel channel = join("127.0.1.51", 47, "Solver");
        for (int i = 0; i < CHECKS.size(); i++) {
            // Any event before the chain ends means an earlier check kicked or passed the player
            // too soon.
            assertTrue(FallCheckFlowTest.EVENTS.isEmpty(), CHECKS.get(i) + ": " + FallCheckFlowTest.EVENTS);
            // Each check begins with a teleport the client must take.
            stand(channel, 47);
            solve(channel, holder(i), 47);
        }

        // passed, then the rejoin kick (REJOIN_AFTER_CHECK), which fires the failed event with its type
        assertEquals(2, FallCheckFlowTest.EVENTS.size(), FallCheckFlowTest.EVENTS.toString());
        assertInstanceOf(UserCheckedSuccessfullyEvent.class, FallCheckFlowTest.EVENTS.get(0));
        assertEquals(KickType.SUCCESSFULLY, ((UserFailedCheckEvent) FallCheckFlowTest.EVENTS.get(1)).getKickType());
    }

    /** Solves the checks before the one under test, then answers it wrong until kicked. */
    @ParameterizedTest
    @CsvSource({"0, 3", "4, 1", "6, 3"})
    void wrongAnswersUseUpTheAttemptsAndKick(int check, int attempts) throws Exception {
        FallCheckFlowTest.EVENTS.clear();
        EmbeddedChannel channel = join("127.0.1.5" + (2 + check), 47, "Guesser" + check);
        for (int i = 0; i < check; i++) {
            stand(channel, 47);
            solve(channel, holder(i), 47);
        }
        int wrong = 0;
        // The cap of 10 ends the loop if a check never kicks, so the count assertion fails instead
        // of the test hanging.
        while (channel.isActive() && wrong < 10) {
            stand(channel, 47);
            receive(channel, new Chat("wrong"));
            wrong++;
        }

        assertEquals(attempts, wrong, CHECKS.get(check));
        assertFalse(channel.isActive());
        // Only one event: the checks solved before this one fired none.
        assertEquals(1, FallCheckFlowTest.EVENTS.size(), FallCheckFlowTest.EVENTS.toString());
        assertEquals(KickType.FAILED_CAPTCHA, ((UserFailedCheckEvent) FallCheckFlowTest.EVENTS.get(0)).getKickType());
    }

    /** A 1.20.3 client confirms the teleport and answers the hand captcha in a chat message packet. */
    @Test
    void newerClientAnswersTheHandCaptchaInAChatMessage() throws Exception {
        FallCheckFlowTest.EVENTS.clear();
        EmbeddedChannel channel = join("127.0.1.59", 765, "NewSolver");
        stand(channel, 765);
        solve(channel, holder(0), 765);

        // passed on to the next check of the list
        assertEquals("AnimatedHandCaptcha", nullCordX.getUserManager().getCheckingUserByName("NewSolver").getCurrentChecking().getName());
        assertTrue(FallCheckFlowTest.EVENTS.isEmpty(), FallCheckFlowTest.EVENTS.toString());
    }
}
