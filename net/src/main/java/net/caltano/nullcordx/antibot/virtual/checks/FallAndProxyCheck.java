/*
 * Pairs the fall check with a ProxyCheck, using the same composition as the captcha variant. The
 * proxy check is created at construction but only started, through startCheck, when the fall check
 * enters its delayed phase. Movement and teleport packets go to the fall check while it exists and
 * to the proxy check afterward. Look and on-ground packets go only to the fall check. Chat packets
 * are not handled here. Completion of either sub-check is routed through the base class, which
 * decides whether the connection is finished.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.cache.CachedPerVersionFallData;
import net.caltano.nullcordx.protocol.packets.PlayerLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerOnGroundPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.TeleportConfirmPacket;

public class FallAndProxyCheck extends FallAndOtherCheck<ProxyCheck> {
    public FallAndProxyCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding hitPlatformBoxSpawn, long timeout, int minHeightToUpdate, ByteBufPacket cachedPacketSetSlot, CachedPerVersionFallData cachedFallData, ByteBufPacket tempCachedBlockPlacePacket, ByteBufPacket tempCachedBlockRemovePacket) {
        super(checkingFactory, connector, nullCordX, timeout, minHeightToUpdate, cachedPacketSetSlot, cachedFallData, tempCachedBlockPlacePacket, tempCachedBlockRemovePacket);
        // Passing this lets the proxy check's completion clear otherCheck here instead of ending
        // checking directly.
        this.otherCheck = new CustomProxyCheck(checkingFactory, connector, nullCordX, hitPlatformBoxSpawn, this);
    }

    @Override
    public String getName() {
        return "FallAndProxy";
    }

    @Override
    public void onRemoved() {
        // Nothing
    }

    @Override
    public void onScheduledTask() {
        // The proxy check exists from construction, so it takes every tick until it completes.
        // Only then does the fall check get ticked.
        if (otherCheck == null) {
            if (fallCheck != null) {
                fallCheck.onScheduledTask();
            }
            return;
        }
        otherCheck.onScheduledTask();
    }

    @Override
    protected void onDelayedOtherCheckAdd() {
        // Called from the fall check's startDelayedCheck, so the proxy check starts alongside the
        // delayed fall phase, not on join.
        otherCheck.startCheck();
    }

    @Override
    public void handle(PlayerLookPacket packet) throws Exception {
        // These packets matter only to the fall check and are dropped once it is cleared.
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
        // The proxy check receives position packets only after the fall check has passed and set
        // fallCheck to null.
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

    /**
     * Differs from ProxyCheck only in completion, which is sent to the owner so that the fall
     * result and the proxy result are combined.
     */
    public static class CustomProxyCheck extends ProxyCheck {
        private final FallAndProxyCheck fallAndProxyCheck;

        public CustomProxyCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding hitPlatformBoxSpawn, FallAndProxyCheck fallAndProxyCheck) {
            super(checkingFactory, connector, nullCordX, hitPlatformBoxSpawn);
            this.fallAndProxyCheck = fallAndProxyCheck;
        }

        @Override
        public void complete(KickType kickType, String message) {
            // A non-null kickType ends checking at once. A pass ends it only if the fall check has
            // also finished.
            fallAndProxyCheck.completeOtherCheck(kickType, message);
        }
    }
}
