/*
 * Runs a captcha in which the player marks every item frame whose image matches a named theme and
 * then types any chat message to submit. Each sendCaptcha sets mainTheme, takes the
 * map-id-to-answer table and rebuilds currentAnswerFramesByEntityId with every frame unclicked.
 * Interacting with a frame toggles its clicked state and its shown image. On submit, the clicked
 * frames are compared with the frames whose answer equals the theme, and the result goes to the
 * inherited onCaptchaComplete, which handles the solve and attempt counters.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.Collection;

import lombok.Data;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedCaptchaMessages;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.CachedSpawnEntityItemFramePacket;
import net.caltano.nullcordx.api.cache.CaptchaHolder;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesPickCaptcha;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

public class PickCaptchaCheck extends FramedCaptchaCheck {

    private String mainTheme;
    /**
     * Answer for each map id in the current captcha; resetFrameAnswers reads it, so it must be
     * assigned first.
     */
    private Int2ObjectMap<String> answerPerMapId = null;
    /**
     * Click state for each spawned frame, keyed by entity id; it is replaced on every new captcha.
     */
    private Int2ObjectMap<FrameAnswer> currentAnswerFramesByEntityId = null;

    public PickCaptchaCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding,
                            int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answerPrefix, CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesAttemptsByLanguage);
    }

    @Override
    public String getName() {
        return "PickCaptcha";
    }

    @Override
    public void onAdded(boolean flush) {
        // No separate checking message is sent here, because sendCaptcha sends the theme prompt
        // itself.
        connector.disableFalling();
        sendCaptcha(flush);
    }

    @Override
    public void sendCaptcha(boolean flush) {
        if (entityFrameData != null) {
            if (connector.getProtocolVersion() == 755) {
                connector.sendCachedPackets(entityFrameData.getCachedRemoveItemFramesLegacy());
            } else {
                connector.sendCachedPacket(entityFrameData.getCachedRemoveItemFrames());
            }
        }

        CaptchaHolder<? extends CachedFramesPickCaptcha<? extends ByteBufPacket>> holder =
                nullCordX.getCachedCaptchaManager().getCachedPickCaptchaPackets().randomCaptcha();
        if (holder == null) {
            complete(KickType.FAILED_CAPTCHA, getName() + " was not generated");
            return;
        }
        CachedFramesPickCaptcha<? extends ByteBufPacket> cachedFrames = holder.getCaptcha();
        this.mainTheme = cachedFrames.getMainTheme();
        // It must be assigned before resetFrameAnswers below, which looks up each frame's answer
        // in it.
        this.answerPerMapId = cachedFrames.getAnswerPerFrame();
        entityFrameData = cachedFrames.getEntityFrameData();
        resetFrameRotations(entityFrameData);
        // Clicked states start cleared for each new captcha, so marks from a previous captcha
        // cannot carry over.
        resetFrameAnswers(entityFrameData);
        spawnEntityFrames();
        Collection<ByteBufPacket> metas = entityFrameData.getFrameMetaByRotation(ProtocolItemFrameRotationType.UP).values();

        for (ByteBufPacket meta : metas) {
            connector.sendCachedPacket(meta);
        }

        for (ByteBufPacket packet : cachedFrames.getFrames()) {
            connector.sendCachedPacket(packet);
        }
        // The prompt naming the theme is sent after the frames, and is skipped if this language
        // has no messages for it.
        ByteBufPacket messagePacket = getMessageAbout();
        if (messagePacket != null) {
            connector.sendCachedPacket(messagePacket);
        }
        teleportToCaptcha();

        if (flush) {
            connector.getChannel().getHandle().flush();
        }
    }

    @Override
    public void onScheduledTask() {
        // The reminder repeats the theme prompt with the configured delay; with no theme or no
        // messages nothing is queued.
        ByteBufPacket messagePacket = getMessageAbout();
        if (messagePacket != null) {
            connector.sendCachedPacketWithDelay(messagePacket, AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
        }
    }

    private ByteBufPacket getMessageAbout() {
        CachedCaptchaMessages cachedCaptchaMessages = nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedPickCaptchaMessages();
        // This returns null before the first captcha sets a theme, or when the player's language
        // has no pick-captcha messages.
        if (cachedCaptchaMessages != null && this.mainTheme != null) {
            return cachedCaptchaMessages.getMessage(this.mainTheme);
        }
        return null;
    }

    @Override
    public void onMessageReceived(String message) {
        // The message text is never read, because a chat message only acts as a submit.
        int themeCount = countAllPossibleAnswers();
        // A captcha with no frame matching the theme cannot be solved, so a new one is sent and no
        // attempt is used.
        if (themeCount == 0) {
            connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCheckingMoreCaptcha());
            sendCaptcha(true);
            return;
        }
        int solvedCount = 0;
        int unsolvedCount = 0;
        for (FrameAnswer frameAnswer : currentAnswerFramesByEntityId.values()) {
            if (!frameAnswer.isClicked()) {
                continue;
            }
            if (mainTheme != null && mainTheme.equals(frameAnswer.getAnswer())) {
                solvedCount++;
            } else {
                unsolvedCount++;
            }
        }
        // For example, with 3 matching frames, clicking exactly those 3 succeeds, while clicking
        // those 3 plus one other, or only 2 of them, fails.
        if (themeCount == solvedCount && unsolvedCount == 0) {
            onCaptchaComplete(true);
        } else {
            onCaptchaComplete(false);
        }
    }

    private int countAllPossibleAnswers() {
        int count = 0;
        for (FrameAnswer frameAnswer : currentAnswerFramesByEntityId.values()) {
            String answer = frameAnswer.getAnswer();
            // Frames with no answer for their map id have a null answer and never count toward the
            // theme.
            if (answer != null && this.mainTheme != null && this.mainTheme.equals(answer)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onFrameRotation(FrameRotation frameRotation, int type, int entityId) {
        FrameAnswer frameAnswer = currentAnswerFramesByEntityId.get(entityId);
        frameAnswer.setClicked(!frameAnswer.isClicked());
        ByteBufPacket packet;
        // A clicked frame is shown empty, and unclicking restores its UP image; the packet is
        // flushed at once so the player sees the change.
        if (frameAnswer.isClicked()) {
            packet = entityFrameData.getEmptyFrameMetadata(entityId);
        } else {
            packet = entityFrameData.getRightFrameMetaByIdAndRotation(entityId, ProtocolItemFrameRotationType.UP);
        }
        connector.sendCachedPacket(packet, true);
    }

    public void resetFrameAnswers(CachedEntityFrameData entityFrameData) {
        Int2ObjectMap<FrameAnswer> currentAnswerFramesByEntityId = new Int2ObjectOpenHashMap<>();
        // Entity ids are linked to answers through each spawn packet's map id, because
        // interactions report the entity and answers are stored by map.
        for (CachedSpawnEntityItemFramePacket cachedSpawnEntityItemFramePacket : entityFrameData.getCachedItemFramesSpawn()) {
            int entityId = cachedSpawnEntityItemFramePacket.getEntityId();
            int mapId = cachedSpawnEntityItemFramePacket.getMapId();
            String answer = answerPerMapId.get(mapId);
            currentAnswerFramesByEntityId.put(entityId, new FrameAnswer(entityId, answer));
        }
        this.currentAnswerFramesByEntityId = currentAnswerFramesByEntityId;
    }

    /**
     * Lombok generates a constructor for the two final fields, getters, a setter for clicked, and
     * equals, hashCode and toString.
     */
    @Data
    public static class FrameAnswer {

        private final int entityId;
        private final String answer;
        private boolean clicked = false;

    }
}
