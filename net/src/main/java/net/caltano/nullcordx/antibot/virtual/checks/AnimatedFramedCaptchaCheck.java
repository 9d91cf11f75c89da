/*
 * Runs an animated captcha drawn on a grid of item frames. sendCaptcha picks a random cached
 * captcha, spawns its item frames, rebuilds the frame list and rotation table, and only then sets
 * animationReady, so handleAnimation ignores ticks that arrive during a swap. Each tick advances
 * one frame and sends that frame's metadata row from cachedAnimatedEntityMetadata, a table indexed
 * by frame and by item-frame entity id minus 250. updateRotationAtFrame patches one column of that
 * table, so a rotation applied to an item frame persists as the animation moves on.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.CaptchaHolder;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesAnimatedFramedCaptcha;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

public class AnimatedFramedCaptchaCheck extends FramedCaptchaCheck implements AnimatedCaptchaCheck {

    /**
     * Copy of the chosen captcha's frame list; null until sendCaptcha succeeds, which makes
     * doAnimation a no-op.
     */
    private List<CachedFramesAnimatedFramedCaptcha<? extends ByteBufPacket>> frames = null;
    /**
     * Cursor into frames; sendCaptcha sets it to null so doAnimation creates a fresh one at the
     * first frame.
     */
    private ListIterator<CachedFramesAnimatedFramedCaptcha<? extends ByteBufPacket>> framesIterator = null;
    /**
     * 1-based id of the frame last shown; stays 0 until doAnimation has run once, and
     * updateRotationAtFrame reads frames.get(frameId - 1), so at least one animation step must
     * come first.
     */
    private int frameId = 0;
    /**
     * True only during the first pass over the frames; while set, each frame's own packets are
     * sent along with its metadata.
     */
    private boolean firstIteration = true;
    /**
     * Direction of travel when reverse replay is on; toggled each time the cursor runs off either
     * end.
     */
    private boolean reverse = false;
    private boolean animationReady = false;
    /**
     * Rows are frames, columns are item frames at entity id minus 250; built by
     * resetFrameRotations and patched by setEntityFrameRotationForAllFrames.
     */
    private ByteBufPacket[][] cachedAnimatedEntityMetadata = null;

    public AnimatedFramedCaptchaCheck(CheckingFactory checkingFactory,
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
        return "AnimatedFramedCaptcha";
    }

    @Override
    public void onAdded(boolean flush) {

        connector.disableFalling();

        connector.sendCachedPacket(nullCordX
                .getCachedPacketManager()
                .getCachedMessagesByLanguage(connector.getLanguageType())
                .getCachedMessageCheckingAnimatedFramedCaptcha());
        
        sendCaptcha(flush);
    }

    @Override
    public void handleAnimation(boolean flush) {
        if (!animationReady) {
            return;
        }
        doAnimation(flush);
    }

    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(
                nullCordX
                        .getCachedPacketManager()
                        .getCachedMessagesByLanguage(connector.getLanguageType())
                        .getCachedMessageCheckingAnimatedFramedCaptcha(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    /**
     * Advances the cursor by one frame and sends it; sendCaptcha calls it once to show the first
     * frame, then handleAnimation calls it on each tick.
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

        // At the end of the list, or the start when reversed, the cursor either restarts or flips
        // direction, and either way the first pass is over. After a flip, previous() returns the
        // element next() just gave, so with 3 frames the order runs 1,2,3,3,2,1,1,2,3. An empty
        // frame list makes next() or previous() throw NoSuchElementException.
        if (reverse ? !framesIterator.hasPrevious() : !framesIterator.hasNext()) {
            if (!AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.REVERSE_REPLAY_CYCLE) {
                framesIterator = frames.listIterator();
            } else {
                reverse = !reverse;
            }
            firstIteration = false;
        }

        final CachedFramesAnimatedFramedCaptcha<? extends ByteBufPacket> framesInFrame = reverse ? framesIterator.previous() : framesIterator.next();

        // The metadata row follows the frame's own 1-based id, not the cursor position.
        frameId = framesInFrame.getFrameId();

        // After the first pass, only the metadata row is sent each tick.
        if (firstIteration) {
            for (ByteBufPacket frame : framesInFrame.getFrames()) {
                connector.sendCachedPacket(frame);
            }
        }

        for (ByteBufPacket meta : cachedAnimatedEntityMetadata[frameId - 1]) {
            connector.sendCachedPacket(meta);
        }

        // Passing false lets callers batch packets, as sendCaptcha does before it teleports.
        if (flush) {
            connector.getChannel().getHandle().flush();
        }
    }
    @Override
    public void sendCaptcha(boolean flush) {

        animationReady = false;

        // Removes the item frames of a previous captcha. Protocol 755 uses the legacy form, a list
        // of removal packets instead of a single one.
        if (entityFrameData != null) {
            if (connector.getProtocolVersion() == 755) {
                connector.sendCachedPackets(entityFrameData.getCachedRemoveItemFramesLegacy());
            } else {
                connector.sendCachedPacket(entityFrameData.getCachedRemoveItemFrames());
            }
        }

        final CaptchaHolder<? extends CachedFramesAnimatedFramedCaptcha<? extends CachedFramesAnimatedFramedCaptcha<? extends ByteBufPacket>>> holder = nullCordX
                .getCachedCaptchaManager()
                .getCachedAnimatedFramedCaptchaPackets()
                .randomCaptcha();

        // With no cached captcha available, the check ends as a failed captcha.
        if (holder == null) {
            complete(KickType.FAILED_CAPTCHA, getName() + " was not generated");
            return;
        }

        holder.setLastUsed(System.currentTimeMillis());

        final CachedFramesAnimatedFramedCaptcha<? extends CachedFramesAnimatedFramedCaptcha<? extends ByteBufPacket>> cachedFrames = holder.getCaptcha();

        entityFrameData = cachedFrames.getEntityFrameData();

        spawnEntityFrames();
        captchaAnswerGenerator = holder.getAnswer();
        frames = new ArrayList<>(cachedFrames.getFrames());
        framesIterator = null;
        frameId = 0;
        firstIteration = true;

        // Must follow the assignment of frames, because the rotation table is sized from
        // frames.size().
        resetFrameRotations(entityFrameData);
        // Shows the first frame unflushed; the single flush below sends it together with the spawn
        // and teleport packets.
        doAnimation(false);
        teleportToCaptcha();

        if (flush) {
            connector.getChannel().getHandle().flush();
        }


        animationReady = true;
    }

    /**
     * Records the new rotation in every frame's row so later ticks keep it, then sends the current
     * frame's rotation packet at once (second argument true). This needs frameId to be at least 1.
     */
    @Override
    public void updateRotationAtFrame(int entityId, ProtocolItemFrameRotationType rotate) {
        setEntityFrameRotationForAllFrames(entityId, rotate);

        final ByteBufPacket rotationPacket = frames.get(frameId - 1).getItemFrameRotationData().getRotationByTypeAndEntityId(rotate, entityId);

        connector.sendCachedPacket(rotationPacket, true);
    }

    /**
     * After the parent resets its own state, this rebuilds one row per frame with every item frame
     * at UP. Column j comes from the order of getRotationsByType, which
     * setEntityFrameRotationForAllFrames assumes matches entity id minus 250.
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
     * Looks up the packet for this rotation and entity in each frame and writes it into that
     * frame's row. For example, entity 253 lands in column 3 of every row. The row count equals
     * frames.size(), because resetFrameRotations builds the table from frames.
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
}
