/*
 * Runs an animated puzzle on a grid of item frames. Each tick advances through a frame list and
 * sends per-frame metadata, while entity interactions go to the parent class. canCompletePuzzle
 * compares the target layout of the current puzzle with the parent's rotatedFramesByMapId.
 * completeOnlyOnChat and expectCode decide how the check ends: on an interaction once the layout
 * matches, on any chat message with the layout as the result, or on a chat answer accepted only
 * once the layout matches. sendCaptcha sets animationReady only after frames, the rotation table
 * and currentFrames are rebuilt.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.CaptchaHolder;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesAnimatedFramedPuzzle;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.protocol.packets.EntityInteractPacket;

public class AnimatedFramedPuzzleCheck extends FramedCaptchaCheck implements AnimatedCaptchaCheck {

    /**
     * When true, only chat can finish the check and interactions never complete it; when false,
     * chat messages are ignored.
     */
    private final boolean completeOnlyOnChat;
    /**
     * Only matters with completeOnlyOnChat. True means the message must also be the correct
     * answer; false means any message finishes the check with the layout result.
     */
    private final boolean expectCode;

    /**
     * Copy of the chosen puzzle's frame list; null until sendCaptcha succeeds, which makes
     * doAnimation a no-op.
     */
    private List<CachedFramesAnimatedFramedPuzzle<? extends ByteBufPacket>> frames = null;
    private ListIterator<CachedFramesAnimatedFramedPuzzle<? extends ByteBufPacket>> framesIterator = null;
    /**
     * 1-based id of the frame last shown; it is 0 until the first animation step, and
     * updateRotationAtFrame indexes frames with frameId - 1.
     */
    private int frameId = 0;
    /**
     * While true, each frame's own packets are sent along with its metadata; it is cleared when
     * the cursor first runs off the end.
     */
    private boolean firstIteration = true;
    private boolean reverse = false;
    private boolean animationReady = false;
    /**
     * Rows are frames, columns are item frames at entity id minus 250.
     */
    private ByteBufPacket[][] cachedAnimatedEntityMetadata = null;
    /**
     * Puzzle chosen by the latest sendCaptcha, whose getAllRotations() is the target layout; it is
     * null until a puzzle has been sent.
     */
    private CachedFramesAnimatedFramedPuzzle<? extends CachedFramesAnimatedFramedPuzzle<? extends ByteBufPacket>> currentFrames = null;

    public AnimatedFramedPuzzleCheck(CheckingFactory checkingFactory,
                                     CheckingUser connector,
                                     NullCordX nullCordX,
                                     AxisAlignedBounding axisAlignedBounding,
                                     int maxAttempts,
                                     int maxSolves,
                                     boolean newCaptchaOnFail,
                                     String answerPrefix,
                                     boolean completeOnlyOnChat,
                                     boolean expectCode,
                                     CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesAttemptsByLanguage);
        this.completeOnlyOnChat = completeOnlyOnChat;
        this.expectCode = expectCode;
    }

    @Override
    public String getName() {
        return "AnimatedFramedPuzzle";
    }

    @Override
    public void onAdded(boolean flush) {

        connector.disableFalling();

        connector.sendCachedPacket(nullCordX
                .getCachedPacketManager()
                .getCachedMessagesByLanguage(connector.getLanguageType())
                .getCachedMessageCheckingAnimatedFramedPuzzle());

        sendCaptcha(flush);
    }

    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(
                nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCheckingAnimatedFramedPuzzle(),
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
     * Moves one frame per call; sendCaptcha calls it once for the first frame, and handleAnimation
     * calls it on later ticks.
     */
    private void doAnimation(boolean flush) {

        if (frames == null) {
            return;
        }

        if (framesIterator == null) {
            framesIterator = frames.listIterator();
            firstIteration = true;
            reverse = false;
        }

        // At either end, the cursor restarts or flips direction. A flip repeats the end frame, so
        // with 3 frames the order is 1,2,3,3,2,1,1,2,3. An empty list makes next() or previous()
        // throw NoSuchElementException.
        if (reverse ? !framesIterator.hasPrevious() : !framesIterator.hasNext()) {
            if (!AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.REVERSE_REPLAY_CYCLE) {
                framesIterator = frames.listIterator();
            } else {
                reverse = !reverse;
            }
            firstIteration = false;
        }

        final CachedFramesAnimatedFramedPuzzle<? extends ByteBufPacket> framesInFrame = reverse ? framesIterator.previous() : framesIterator.next();

        frameId = framesInFrame.getFrameId();

        // Frame packets go out only on the first pass; later ticks send just the metadata row for
        // frameId.
        if (firstIteration) {
            for (ByteBufPacket frame : framesInFrame.getFrames()) {
                connector.sendCachedPacket(frame);
            }
        }

        for (ByteBufPacket meta : cachedAnimatedEntityMetadata[frameId - 1]) {
            connector.sendCachedPacket(meta);
        }

        if (flush) {
            connector.getChannel().getHandle().flush();
        }
    }
    @Override
    public void sendCaptcha(boolean flush) {

        animationReady = false;

        // Removes the previous puzzle's item frames; protocol 755 takes the legacy list of removal
        // packets.
        if (entityFrameData != null) {
            if (connector.getProtocolVersion() == 755) {
                connector.sendCachedPackets(entityFrameData.getCachedRemoveItemFramesLegacy());
            } else {
                connector.sendCachedPacket(entityFrameData.getCachedRemoveItemFrames());
            }
        }

        final CaptchaHolder<? extends CachedFramesAnimatedFramedPuzzle<? extends CachedFramesAnimatedFramedPuzzle<? extends ByteBufPacket>>> holder = nullCordX
                .getCachedCaptchaManager()
                .getCachedAnimatedFramedPuzzlePackets()
                .randomCaptcha();

        // With no cached puzzle, the check ends as a failed captcha.
        if (holder == null) {
            complete(KickType.FAILED_CAPTCHA, getName() + " was not generated");
            return;
        }

        captchaAnswerGenerator = holder.getAnswer();
        holder.setLastUsed(System.currentTimeMillis());

        final CachedFramesAnimatedFramedPuzzle<? extends CachedFramesAnimatedFramedPuzzle<? extends ByteBufPacket>> cachedFrames = holder.getCaptcha();

        entityFrameData = cachedFrames.getEntityFrameData();

        spawnEntityFrames();
        frames = new ArrayList<>(cachedFrames.getFrames());
        framesIterator = null;
        frameId = 0;
        firstIteration = true;

        // Needs frames already assigned, since the table is sized from frames.size().
        resetFrameRotations(entityFrameData);

        // Set before the first animation step, so every completion test from now on compares
        // against this puzzle's layout.
        currentFrames = cachedFrames;

        // Unflushed, so the first frame, spawn and teleport packets leave in the one flush below.
        doAnimation(false);
        teleportToCaptcha();

        if (flush) {
            connector.getChannel().getHandle().flush();
        }

        animationReady = true;
    }

    @Override
    public void updateRotationAtFrame(int entityId, ProtocolItemFrameRotationType rotate) {
        setEntityFrameRotationForAllFrames(entityId, rotate);

        final ByteBufPacket rotationPacket = frames.get(frameId - 1).getItemFrameRotationData().getRotationByTypeAndEntityId(rotate, entityId);

        connector.sendCachedPacket(rotationPacket, true);
    }

    /**
     * Resets every item frame to UP in each frame's row. Column order comes from
     * getRotationsByType and must line up with entity id minus 250.
     */
    @Override
    public void resetFrameRotations(CachedEntityFrameData entityFrameData) {
        super.resetFrameRotations(entityFrameData);

        final ByteBufPacket[][] entityMetaFramesRotations = new ByteBufPacket[frames.size()][];

        for (int i = 0; i < frames.size(); i++) {
            final List<ByteBufPacket> collectionPackets = new ArrayList<>(frames.get(i).getItemFrameRotationData().getRotationsByType(ProtocolItemFrameRotationType.UP));

            final ByteBufPacket[] packets = new ByteBufPacket[collectionPackets.size()];

            for (int j = 0; j < collectionPackets.size(); j++) {
                packets[j] = collectionPackets.get(j);
            }

            entityMetaFramesRotations[i] = packets;
        }

        cachedAnimatedEntityMetadata = entityMetaFramesRotations;

    }

    /**
     * Writes this entity's packet for the given rotation into each frame's row; for example,
     * entity 252 lands in column 2. The row count equals frames.size().
     */
    public void setEntityFrameRotationForAllFrames(int toEntityId, ProtocolItemFrameRotationType rotation) {

        // item frame entity ids start at 250
        final int mapIndex = toEntityId - 250;

        ByteBufPacket[] readyRotations = new ByteBufPacket[frames.size()];

        for (int i = 0; i < frames.size(); i++) {
            readyRotations[i] = frames.get(i).getItemFrameRotationData().getRotationByTypeAndEntityId(rotation, toEntityId);
        }

        for (int i = 0; i < cachedAnimatedEntityMetadata.length; i++) {
            ByteBufPacket[] frame = cachedAnimatedEntityMetadata[i];
            frame[mapIndex] = readyRotations[i];
        }
    }

    @Override
    public void handle(EntityInteractPacket entityInteractPacket) throws Exception {
        super.handle(entityInteractPacket);
        // Each interaction re-checks the whole layout, so the check ends on the interaction that
        // makes the last frame match.
        if (!completeOnlyOnChat && canCompletePuzzle()) {
            onCaptchaComplete(true);
        }
    }

    @Override
    public void onMessageReceived(String message) {
        // When completion is by interaction, chat messages are dropped here.
        if (completeOnlyOnChat) {
            if (expectCode) {
                super.onMessageReceived(message);
            } else {
                // Any message ends the check: passed if the layout matches, failed otherwise.
                onCaptchaComplete(canCompletePuzzle());
            }
        }
    }

    /**
     * A right answer with wrong rotations is rejected before the text is looked at.
     */
    @Override
    public Boolean isCorrectMessage(String message) {
        if (!canCompletePuzzle()) return false;
        return super.isCorrectMessage(message);
    }

    /**
     * Returns false at the first required entry whose tracked rotation differs, and true when all
     * match or the required set is empty. For example, with targets {0: UP, 1: UP}, tracked map 1
     * at any other rotation gives false. Needs currentFrames set by sendCaptcha.
     */
    public boolean canCompletePuzzle() {
        for (Map.Entry<Integer, ProtocolItemFrameRotationType> rotations : currentFrames.getAllRotations()) {
            FrameRotation frameRotation = rotatedFramesByMapId.get(rotations.getKey().intValue());
            if (frameRotation.getRotation() != rotations.getValue()) return false;
        }
        return true;
    }
}
