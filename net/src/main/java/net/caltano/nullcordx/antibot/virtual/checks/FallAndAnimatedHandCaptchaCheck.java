/*
 * Combines a fall check with an animated hand captcha on one connection and routes each incoming
 * packet to the part that should see it. The inherited fallCheck and otherCheck fields hold the
 * two parts. The constructor builds the captcha part, and its completion is sent back to this
 * object through completeOtherCheck. Movement and teleport-confirm packets go to the fall part
 * while fallCheck is set and to the captcha part once it is null. Look and on-ground packets go
 * only to the fall part, while chat, commands and animation go only to the captcha part.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientChat;
import net.md_5.bungee.protocol.packet.ClientCommand;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.cache.CachedPerVersionFallData;
import net.caltano.nullcordx.protocol.packets.PlayerLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerOnGroundPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.TeleportConfirmPacket;

public class FallAndAnimatedHandCaptchaCheck extends FallAndOtherCheck<FallAndAnimatedHandCaptchaCheck.CustomAnimatedHandCaptchaCheck> implements AnimatedCaptchaCheck {
    public FallAndAnimatedHandCaptchaCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX,
                                           AxisAlignedBounding axisAlignedBounding, long maxCheckTime, int minHeightReset, ByteBufPacket spawnPacket,
                                           CachedPerVersionFallData cachedPerVersionFallData,
                                           ByteBufPacket tempCachedBlockPlacePacket, ByteBufPacket tempCachedBlockRemovePacket,
                                           int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answerPrefix,
                                           CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage) {
        // The bounding box is not passed to the superclass; only the captcha part receives it.
        super(checkingFactory, connector, nullCordX, maxCheckTime, minHeightReset, spawnPacket, cachedPerVersionFallData,
                tempCachedBlockPlacePacket, tempCachedBlockRemovePacket);

        // The captcha part gets a reference back to this object so that its complete calls can be
        // redirected here. It also receives the captcha settings and the per-language attempt
        // messages.
        this.otherCheck = new FallAndAnimatedHandCaptchaCheck.CustomAnimatedHandCaptchaCheck(checkingFactory, connector, nullCordX, axisAlignedBounding,
                maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesAttemptsByLanguage, this);
    }

    @Override
    public String getName() {
        return "FallAndAnimatedHandCaptcha";
    }

    /**
     * Inherited hook that sends the captcha with the flush flag set.
     */
    @Override
    protected void onDelayedOtherCheckAdd() {
        otherCheck.sendCaptcha(true);
    }

    @Override
    public void onRemoved() {

    }

    @Override
    public void onScheduledTask() {
        // The captcha part takes the periodic task whenever it exists; the fall part gets it only
        // when there is no captcha part.
        if (otherCheck == null) {
            if (fallCheck != null) {
                fallCheck.onScheduledTask();
            }
        } else {
            otherCheck.onScheduledTask();
        }
    }

    @Override
    public void handle(PlayerLookPacket playerLookPacket) throws Exception {
        // Look and on-ground packets matter only to the fall part; once fallCheck is null they are
        // dropped.
        if (fallCheck != null) {
            fallCheck.handle(playerLookPacket);
        }
    }

    @Override
    public void handle(PlayerOnGroundPacket playerOnGroundPacket) throws Exception {
        if (fallCheck != null) {
            fallCheck.handle(playerOnGroundPacket);
        }
    }

    @Override
    public void handle(PlayerPositionPacket playerPositionPacket) throws Exception {
        // While fallCheck is set, position updates feed the fall part. After that they go to the
        // captcha part, and with neither part present they are ignored.
        if (fallCheck == null) {
            if (otherCheck != null) {
                otherCheck.handle(playerPositionPacket);
            }
        } else {
            fallCheck.handle(playerPositionPacket);
        }
    }

    @Override
    public void handle(PlayerPositionAndLookPacket playerPositionAndLookPacket) throws Exception {
        if (fallCheck == null) {
            if (otherCheck != null) {
                otherCheck.handle(playerPositionAndLookPacket);
            }
        } else {
            fallCheck.handle(playerPositionAndLookPacket);
        }
    }

    @Override
    public void handle(TeleportConfirmPacket teleportConfirmPacket) throws Exception {
        // Teleport confirmations follow the same routing as movement packets.
        if (fallCheck == null) {
            if (otherCheck != null) {
                otherCheck.handle(teleportConfirmPacket);
            }
        } else {
            fallCheck.handle(teleportConfirmPacket);
        }
    }

    @Override
    public void handle(Chat chat) throws Exception {
        // Text input goes only to the captcha part; the fall part never sees it.
        if (otherCheck != null) {
            otherCheck.handle(chat);
        }
    }

    @Override
    public void handle(ClientChat chat) throws Exception {
        if (otherCheck != null) {
            otherCheck.handle(chat);
        }
    }

    @Override
    public void handle(ClientCommand command) throws Exception {
        if (otherCheck != null) {
            otherCheck.handle(command);
        }
    }

    @Override
    public void handleAnimation(boolean flush) {
        // Animation ticks drive only the captcha part.
        if (otherCheck != null) {
            otherCheck.handleAnimation(flush);
        }
    }

    /**
     * Captcha part that reports its result to the enclosing combined check instead of finishing on
     * its own.
     */
    public static class CustomAnimatedHandCaptchaCheck extends AnimatedHandCaptchaCheck {
        private final FallAndAnimatedHandCaptchaCheck fallAndHandCaptchaCheck;

        public CustomAnimatedHandCaptchaCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX,
                                              AxisAlignedBounding axisAlignedBounding, int maxAttempts,
                                              int maxSolves, boolean newCaptchaOnFail, String answerPrefix,
                                              CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage,
                                              FallAndAnimatedHandCaptchaCheck fallAndHandCaptchaCheck) {
            super(checkingFactory, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves,
                    newCaptchaOnFail, answerPrefix, messagesAttemptsByLanguage);

            this.fallAndHandCaptchaCheck = fallAndHandCaptchaCheck;
        }

        /**
         * Overrides complete so that a captcha pass or failure goes to the combined check's
         * completeOtherCheck instead of running the inherited completion.
         */
        @Override
        public void complete(KickType kickType, String message) {
            fallAndHandCaptchaCheck.completeOtherCheck(kickType, message);
        }
    }
}
