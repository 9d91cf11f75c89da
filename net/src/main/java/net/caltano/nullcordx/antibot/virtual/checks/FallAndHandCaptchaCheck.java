/*
 * Runs a fall check and then a hand captcha for one connection, and sends each incoming packet to
 * whichever of the two is still active. The base class builds the fall check, and this constructor
 * adds the captcha. The captcha is only sent once the fall check reaches its delayed phase.
 * Movement and teleport packets go to the fall check while it exists and reach the captcha only
 * after the fall check is cleared. Chat and command packets go only to the captcha. Each sub-check
 * reports back through the base class's completion methods, which clear it and end checking when a
 * kick is given or both have passed.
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

public class FallAndHandCaptchaCheck extends FallAndOtherCheck<FallAndHandCaptchaCheck.CustomHandCaptchaCheck> {
    public FallAndHandCaptchaCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding hitPlatformBoxSpawn, long timeout, int minHeightToUpdate, ByteBufPacket cachedPacketSetSlot, CachedPerVersionFallData cachedFallData, ByteBufPacket tempCachedBlockPlacePacket, ByteBufPacket tempCachedBlockRemovePacket, int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answer, CachedMessagesByLanguage<CachedArrayPackets> attemptsMessagesByLanguage) {
        super(checkingFactory, connector, nullCordX, timeout, minHeightToUpdate, cachedPacketSetSlot, cachedFallData, tempCachedBlockPlacePacket, tempCachedBlockRemovePacket);
        // Built after super returns, so the fall check already exists. Passing this lets the
        // captcha's completion clear the otherCheck field here instead of finishing the
        // connection's checking directly.
        this.otherCheck = new CustomHandCaptchaCheck(checkingFactory, connector, nullCordX, hitPlatformBoxSpawn, maxAttempts, maxSolves, newCaptchaOnFail, answer, attemptsMessagesByLanguage, this);
    }

    @Override
    public String getName() {
        return "FallAndHandCaptcha";
    }

    @Override
    protected void onDelayedOtherCheckAdd() {
        // Reached from the fall check's startDelayedCheck, so the captcha goes out when the fall
        // check enters its delayed phase, not when the player joins.
        otherCheck.sendCaptcha(true);
    }

    @Override
    public void onRemoved() {
        // Nothing
    }

    @Override
    public void onScheduledTask() {
        // otherCheck is assigned at construction, so the captcha receives every tick from the
        // start, including during the fall phase. The fall check is ticked only after the captcha
        // has completed and been cleared. When both are null the tick is dropped.
        if (otherCheck == null) {
            if (fallCheck != null) {
                fallCheck.onScheduledTask();
            }
            return;
        }
        otherCheck.onScheduledTask();
    }

    @Override
    public void handle(PlayerLookPacket packet) throws Exception {
        // Look and on-ground packets matter only to the fall check. Once it is cleared they are
        // ignored.
        if (fallCheck != null) {
            fallCheck.handle(packet);
        }
    }

    @Override
    public void handle(PlayerOnGroundPacket packet) throws Exception {
        if (fallCheck != null) {
            fallCheck.handle(packet);
        }
    }

    @Override
    public void handle(PlayerPositionPacket packet) throws Exception {
        // The fall check takes position packets while it exists. The captcha sees them only after
        // the fall check has passed and set fallCheck to null.
        if (fallCheck == null) {
            if (otherCheck != null) {
                otherCheck.handle(packet);
            }
            return;
        }
        fallCheck.handle(packet);
    }

    @Override
    public void handle(PlayerPositionAndLookPacket packet) throws Exception {
        if (fallCheck == null) {
            if (otherCheck != null) {
                otherCheck.handle(packet);
            }
            return;
        }
        fallCheck.handle(packet);
    }

    @Override
    public void handle(TeleportConfirmPacket packet) throws Exception {
        if (fallCheck == null) {
            if (otherCheck != null) {
                otherCheck.handle(packet);
            }
            return;
        }
        fallCheck.handle(packet);
    }

    @Override
    public void handle(Chat packet) throws Exception {
        // Chat, client-chat and command packets carry the typed answer, so only the captcha gets
        // them. After the captcha is cleared they are dropped.
        if (otherCheck != null) {
            otherCheck.handle(packet);
        }
    }

    @Override
    public void handle(ClientChat packet) throws Exception {
        if (otherCheck != null) {
            otherCheck.handle(packet);
        }
    }

    @Override
    public void handle(ClientCommand packet) throws Exception {
        if (otherCheck != null) {
            otherCheck.handle(packet);
        }
    }

    /**
     * Differs from HandCaptchaCheck only in its completion, which is routed to the owning check so
     * that both results can be combined.
     */
    public static class CustomHandCaptchaCheck extends HandCaptchaCheck {
        private final FallAndHandCaptchaCheck fallAndHandCaptchaCheck;

        public CustomHandCaptchaCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding hitPlatformBoxSpawn, int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answer, CachedMessagesByLanguage<CachedArrayPackets> attemptsMessagesByLanguage, FallAndHandCaptchaCheck fallAndHandCaptchaCheck) {
            super(checkingFactory, connector, nullCordX, hitPlatformBoxSpawn, maxAttempts, maxSolves, newCaptchaOnFail, answer, attemptsMessagesByLanguage);
            this.fallAndHandCaptchaCheck = fallAndHandCaptchaCheck;
        }

        @Override
        public void complete(KickType kickType, String message) {
            // Clears otherCheck in the owner. A non-null kickType ends checking at once. A pass
            // ends it only if the fall check is also gone.
            fallAndHandCaptchaCheck.completeOtherCheck(kickType, message);
        }
    }
}
