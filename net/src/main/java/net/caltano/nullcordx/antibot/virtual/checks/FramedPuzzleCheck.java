/*
 * Runs an item-frame puzzle in which the player must turn every frame to a target rotation. The
 * check can finish in one of three ways, chosen by two flags. If completeOnlyOnChat is false, it
 * finishes on the frame interaction that solves the puzzle. If completeOnlyOnChat is true and
 * expectCode is true, a chat code is checked, but only once the rotations are right. If
 * completeOnlyOnChat is true and expectCode is false, any chat message submits the current
 * rotations. sendCaptcha replaces the frames and sets currentFrames, which canCompletePuzzle
 * compares against the inherited rotatedFramesByMapId.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.Collection;
import java.util.Map;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CaptchaHolder;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedPuzzle;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.protocol.packets.EntityInteractPacket;

public class FramedPuzzleCheck extends FramedCaptchaCheck {

    /**
     * When true, solving the rotations alone never finishes the check and a chat message is
     * required.
     */
    private final boolean completeOnlyOnChat;
    /**
     * Only used when completeOnlyOnChat is true; it decides whether the chat text must also match
     * the captcha answer.
     */
    private final boolean expectCode;
    /**
     * Puzzle currently shown; it stays null until the first sendCaptcha gets a holder, and it
     * supplies the target rotations.
     */
    protected CachedFramesFramedPuzzle<? extends ByteBufPacket> currentFrames = null;

    public FramedPuzzleCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding,
                             int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answerPrefix,
                             boolean completeOnlyOnChat, boolean expectCode, CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesAttemptsByLanguage);
        this.completeOnlyOnChat = completeOnlyOnChat;
        this.expectCode = expectCode;
    }

    @Override
    public String getName() {
        return "FramedPuzzle";
    }

    @Override
    public void onAdded(boolean flush) {
        connector.disableFalling();
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCheckingFramedPuzzle());
        sendCaptcha(flush);
    }

    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCheckingFramedPuzzle(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    @Override
    public void sendCaptcha(boolean flush) {
        // On a repeat captcha the previous frames are removed before new ones spawn; on the first
        // call there is nothing to remove.
        if (entityFrameData != null) {
            // Clients reporting protocol 755 get the list of removal packets, and all others get a
            // single packet.
            if (connector.getProtocolVersion() == 755) {
                connector.sendCachedPackets(entityFrameData.getCachedRemoveItemFramesLegacy());
            } else {
                connector.sendCachedPacket(entityFrameData.getCachedRemoveItemFrames());
            }
        }

        CaptchaHolder<? extends CachedFramesFramedPuzzle<? extends ByteBufPacket>> holder =
                nullCordX.getCachedCaptchaManager().getCachedFramedPuzzlePackets().randomCaptcha();

        if (holder == null) {
            complete(KickType.FAILED_CAPTCHA, getName() + " was not generated");
            return;
        }
        // The answer generator is stored before anything is sent, so a chat code typed right after
        // the new captcha is checked against the new answer.
        this.captchaAnswerGenerator = holder.getAnswer();
        CachedFramesFramedPuzzle<? extends ByteBufPacket> cachedFrames = holder.getCaptcha();
        entityFrameData = cachedFrames.getEntityFrameData();
        // Rotations are reset before spawning, so earlier turns cannot carry over into the new
        // puzzle.
        resetFrameRotations(entityFrameData);
        spawnEntityFrames();
        // Every frame is first shown with UP rotation metadata, which is the starting state the
        // player turns away from.
        Collection<ByteBufPacket> metas = entityFrameData.getFrameMetaByRotation(ProtocolItemFrameRotationType.UP).values();

        for (ByteBufPacket meta : metas) {
            connector.sendCachedPacket(meta);
        }
        currentFrames = cachedFrames;
        for (ByteBufPacket packet : currentFrames.getFrames()) {
            connector.sendCachedPacket(packet);
        }
        // Teleporting comes after all frame packets are queued, and nothing is flushed until the
        // optional flush below.
        teleportToCaptcha();

        if (flush) {
            connector.getChannel().getHandle().flush();
        }
    }

    @Override
    public void handle(EntityInteractPacket entityInteractPacket) throws Exception {
        super.handle(entityInteractPacket);
        // The parent handles the interaction first, so the rotation check sees the rotation it
        // just applied; a wrong state does nothing here and is never counted as a failure.
        if (!completeOnlyOnChat && canCompletePuzzle()) {
            onCaptchaComplete(true);
        }
    }

    @Override
    public void onMessageReceived(String message) {
        // When completeOnlyOnChat is false, chat is ignored entirely and only interactions can
        // finish the check.
        if (completeOnlyOnChat) {
            if (expectCode) {
                super.onMessageReceived(message);
            } else {
                // The message text is not read; for example, typing anything while one frame is
                // still off target calls onCaptchaComplete(false).
                onCaptchaComplete(canCompletePuzzle());
            }
        }
    }

    @Override
    public Boolean isCorrectMessage(String message) {
        // Returning false rather than null makes an unsolved puzzle count as a wrong answer, even
        // if the code itself is correct.
        if (!canCompletePuzzle()) {
            return false;
        }
        return super.isCorrectMessage(message);
    }

    public boolean canCompletePuzzle() {
        // Returns at the first mismatch. For example, targets {5: UP, 6: X} with frame 6 still at
        // UP fail on the second entry; the (int) cast unboxes the Integer key for the lookup.
        for (Map.Entry<Integer, ProtocolItemFrameRotationType> rotations : currentFrames.getAllRotations()) {
            FrameRotation frameRotation = rotatedFramesByMapId.get((int) rotations.getKey());
            if (frameRotation.getRotation() != rotations.getValue()) {
                return false;
            }
        }
        return true;
    }
}
