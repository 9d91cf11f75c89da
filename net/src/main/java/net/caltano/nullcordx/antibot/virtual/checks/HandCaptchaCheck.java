/*
 * Shows a captcha map in the player's hand and checks typed answers against it. All three
 * chat-style packets lead to handleChat, and from there to onMessageReceived, isCorrectMessage and
 * onCaptchaComplete. The remaining-solve and remaining-attempt counters are lowered on each result
 * and decide between a new captcha, another try, success or a kick. onAdded fixes the player's
 * position and waits for the teleport to be confirmed before the first captcha is sent, and
 * onRemoved resets the slot afterwards. Subclasses reuse the counters and answer generator through
 * the protected fields and the overridable sendCaptcha and isCorrectMessage.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientChat;
import net.md_5.bungee.protocol.packet.ClientCommand;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CaptchaAnswerGenerator;
import net.caltano.nullcordx.api.cache.CaptchaHolder;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.config.AntibotSettings;

public class HandCaptchaCheck extends AbstractBoundingChecking {

    /**
     * Attempts left; it is pre-decremented on each wrong answer, and reaching zero kicks the
     * player.
     */
    protected int maxAttempts;
    /**
     * Correct answers still needed; it is pre-decremented on each correct answer, and reaching
     * zero completes the check.
     */
    protected int maxSolves;
    protected boolean newCaptchaOnFail;
    protected final String answerPrefix;
    protected final CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage;
    /**
     * Set by sendCaptcha; while it is null, messages are ignored instead of counted as attempts.
     */
    protected CaptchaAnswerGenerator captchaAnswerGenerator;

    public HandCaptchaCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding,
                            int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answerPrefix, CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding);
        this.maxAttempts = maxAttempts;
        this.maxSolves = maxSolves;
        this.newCaptchaOnFail = newCaptchaOnFail;
        // A null prefix becomes empty, so the later isEmpty checks and the concatenation never see
        // null.
        if (answerPrefix == null) answerPrefix = "";
        this.answerPrefix = answerPrefix;
        this.messagesAttemptsByLanguage = messagesAttemptsByLanguage;
    }

    @Override
    public String getName() {
        return "HandCaptcha";
    }

    @Override
    public void onAdded(boolean flush) {
        connector.disableFalling();
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPositionHandCaptcha());
        connector.awaitTeleportConfirm();
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCheckingHandCaptcha());
        sendCaptcha(flush);
    }

    @Override
    public void onRemoved() {
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSetSlotReset(), true);
    }

    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCheckingHandCaptcha(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    @Override
    public void handle(Chat chat) throws Exception {
        String message = chat.getMessage();
        // The leading slash is only stripped when there is no prefix, so with prefix "" the text
        // "/ab12" is checked as "ab12".
        if (!message.isEmpty() && answerPrefix.isEmpty() && message.charAt(0) == '/')
            message = message.substring(1);
        handleChat(message);
    }

    @Override
    public void handle(ClientChat chat) throws Exception {
        handleChat(chat.getMessage());
    }

    @Override
    public void handle(ClientCommand command) throws Exception {
        // The command text is passed without a slash when there is no prefix; otherwise "/" is put
        // in front before it is compared with answerPrefix plus the answer.
        handleChat((answerPrefix.isEmpty() ? "" : "/") + command.getCommand());
    }

    /**
     * The default location is the fixed hand-captcha position, which is also the one sent on
     * onAdded.
     */
    @Override
    public void teleportToDefaultLocation(boolean flush) {
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPositionHandCaptcha(), flush);
    }

    public void sendCaptcha(boolean flush) {
        CaptchaHolder<? extends ByteBufPacket> holder = nullCordX.getCachedCaptchaManager().getCachedHandCaptchaPackets().randomCaptcha();
        // If no cached captcha is available, the player is failed at once rather than left with no
        // answer.
        if (holder == null) {
            complete(KickType.FAILED_CAPTCHA, getName() + " was not generated");
            return;
        }
        this.captchaAnswerGenerator = holder.getAnswer();
        // The slot packet is sent before the captcha packet, and only the captcha packet carries
        // the flush flag.
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSetSlotMap());
        connector.sendCachedPacket(holder.getCaptcha(), flush);
    }

    private void handleChat(String message) {
        if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog("Received from player " + connector.getName() + " chat message '" + message + "'");
        }
        onMessageReceived(message);
    }

    public Boolean isCorrectMessage(String message) {
        // A null result means there is nothing to compare against, and onMessageReceived then uses
        // no attempt.
        if (captchaAnswerGenerator == null) return null;
        String textAnswer = captchaAnswerGenerator.getAnswer();
        if (textAnswer == null) return null;
        // The comparison ignores case, so with prefix "" and answer "Xk4p" the text "xk4P" is
        // accepted.
        return message.equalsIgnoreCase(answerPrefix + textAnswer);
    }

    public void onMessageReceived(String message) {
        Boolean correct = isCorrectMessage(message);
        if (correct == null) {
            return;
        }
        onCaptchaComplete(correct);
    }

    public void onCaptchaComplete(boolean completed) {
        if (completed) {
            // For example, with maxSolves 2, the first correct answer leaves 1 and sends a new
            // captcha, and the second reaches 0 and completes.
            if (--maxSolves == 0) {
                complete();
                return;
            }
            connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCheckingMoreCaptcha());
            sendCaptcha(true);
        } else {
            // For example, with maxAttempts 3, the first two wrong answers leave 2 and 1 and the
            // third kicks.
            if (--maxAttempts == 0) {
                complete(KickType.FAILED_CAPTCHA, "Failed captcha check");
            } else {
                // The attempts message is chosen by the number of remaining attempts; a missing
                // entry means no message is sent.
                ByteBufPacket packet = messagesAttemptsByLanguage.getCachedMessages(connector.getLanguageType()).getByIndex(maxAttempts);
                if (packet != null) {
                    connector.sendCachedPacket(packet);
                }
                if (newCaptchaOnFail) {
                    sendCaptcha(true);
                } else {
                    // Without a new captcha, nothing else would flush the attempts message that
                    // was just queued.
                    connector.getChannel().getHandle().flush();
                }
            }
        }
    }
}
