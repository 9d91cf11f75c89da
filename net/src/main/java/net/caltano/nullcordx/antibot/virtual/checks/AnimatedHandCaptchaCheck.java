/*
 * Runs an animated captcha shown through the hand: onAdded sends a position sync and awaits the
 * teleport confirm before the message and captcha, and sendCaptcha sends the cached set-slot
 * packet and the first frame. Each animation tick then sends exactly one cached frame packet, so,
 * unlike the framed checks, there is no first-pass flag or metadata table. sendCaptcha clears
 * animationReady while it replaces the frame list. The cursor either loops or plays back and
 * forth, chosen by the hand captcha settings.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CaptchaHolder;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFrames;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;

public class AnimatedHandCaptchaCheck extends HandCaptchaCheck implements AnimatedCaptchaCheck {

    /**
     * Copy of the chosen captcha's frame packets; null until sendCaptcha succeeds, which makes
     * doAnimation a no-op.
     */
    private List<ByteBufPacket> frames = null;
    private ListIterator<ByteBufPacket> framesIterator = null;

    /**
     * Direction of travel when reverse replay is on; reset to forward whenever a new cursor is
     * created.
     */
    private boolean reverse = false;

    /**
     * Gate for handleAnimation; false while sendCaptcha swaps frames.
     */
    private boolean animationReady = false;

    public AnimatedHandCaptchaCheck(CheckingFactory checkingFactory,
                                    CheckingUser connector,
                                    NullCordX nullCordX,
                                    AxisAlignedBounding axisAlignedBounding,
                                    int maxAttempts,
                                    int maxSolves,
                                    boolean newCaptchaOnFail,
                                    String answerPrefix,
                                    CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesAttemptsByLanguage);
    }

    @Override
    public String getName() {
        return "AnimatedHandCaptcha";
    }

    @Override
    public void onAdded(boolean flush) {
        connector.disableFalling();

        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPositionHandCaptcha());
        connector.awaitTeleportConfirm();

        connector.sendCachedPacket(nullCordX
                .getCachedPacketManager()
                .getCachedMessagesByLanguage(connector.getLanguageType())
                .getCachedMessageCheckingAnimatedHandCaptcha());

        sendCaptcha(flush);
    }

    @Override
    public void sendCaptcha(boolean flush) {

        // Stops ticks from animating while frames and the cursor are being replaced.
        animationReady = false;

        final CaptchaHolder<? extends CachedFrames<? extends ByteBufPacket>> holder = nullCordX
                .getCachedCaptchaManager()
                .getCachedAnimatedHandCaptchaPackets()
                .randomCaptcha();

        // With no cached captcha available, the check ends as a failed captcha.
        if (holder == null) {
            complete(KickType.FAILED_CAPTCHA, getName() + " was not generated");
            return;
        }

        holder.setLastUsed(System.currentTimeMillis());

        captchaAnswerGenerator = holder.getAnswer();

        // Sent unflushed; the flush flag passed to doAnimation below sends it with the first
        // frame.
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSetSlotMap());

        final CachedFrames<? extends ByteBufPacket> cachedFrames = holder.getCaptcha();

        frames = new ArrayList<>(cachedFrames.getFrames());
        // Null makes the next doAnimation start again at the first frame, moving forward.
        framesIterator = null;

        doAnimation(flush);
        animationReady = true;
    }

    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(
                nullCordX
                        .getCachedPacketManager()
                        .getCachedMessagesByLanguage(connector.getLanguageType())
                        .getCachedMessageCheckingAnimatedHandCaptcha(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY
        );
    }

    @Override
    public void handleAnimation(boolean flush) {
        if (!animationReady) {
            return;
        }
        doAnimation(flush);
    }

    /**
     * Sends one frame packet per call; an empty list makes next() or previous() throw
     * NoSuchElementException.
     */
    private void doAnimation(boolean flush) {

        if (frames == null) {
            return;
        }

        if (framesIterator == null) {
            framesIterator = frames.listIterator();
            reverse = false;
        }

        // Reaching either end restarts or flips the direction. For frames A,B,C with reverse
        // replay on, ticks send A,B,C,C,B,A,A,B; with it off, A,B,C,A,B,C.
        if (reverse ? !framesIterator.hasPrevious() : !framesIterator.hasNext()) {
            if (!AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.REVERSE_REPLAY_CYCLE) {
                framesIterator = frames.listIterator();
            } else {
                reverse = !reverse;
            }
        }

        // The second argument passes the caller's flush flag through.
        connector.sendCachedPacket(reverse ? framesIterator.previous() : framesIterator.next(), flush);
    }
}
