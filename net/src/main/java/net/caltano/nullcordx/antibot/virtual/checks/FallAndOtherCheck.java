/*
 * Puts a fall check and a second check of type T together as one virtual check. The fall check is
 * created here and started by onAdded. Subclass constructors assign otherCheck. Both sub-checks
 * are wrapped so that their complete calls come back to completeFallCheck or completeOtherCheck.
 * Each of these removes the sub-check and sets its field to null. A kick ends checking at once,
 * and a pass ends the whole check only when both fields are null. The second check is started from
 * the fall check's startDelayedCheck through onDelayedOtherCheckAdd.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.cache.CachedPerVersionFallData;

public abstract class FallAndOtherCheck<T extends AbstractVirtualChecking> extends AbstractVirtualChecking {
    /**
     * Set to null once the fall check finishes. Subclasses test for null to decide where packets
     * go.
     */
    protected FallCheck fallCheck;
    /**
     * Assigned by subclass constructors after this constructor returns, so it is still null while
     * super runs.
     */
    protected T otherCheck;

    public FallAndOtherCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, long timeout, int minHeightToUpdate, ByteBufPacket cachedPacketSetSlot, CachedPerVersionFallData cachedFallData, ByteBufPacket tempCachedBlockPlacePacket, ByteBufPacket tempCachedBlockRemovePacket) {
        super(checkingFactory, connector, nullCordX);
        this.fallCheck = new CustomFallCheck<>(checkingFactory, connector, nullCordX, timeout, minHeightToUpdate, cachedPacketSetSlot, cachedFallData, tempCachedBlockPlacePacket, tempCachedBlockRemovePacket, this);
    }

    @Override
    public void onAdded(boolean user) {
        fallCheck.onAdded(user);
    }

    @Override
    public void complete(KickType kickType, String message) {
        // Ignored while either sub-check remains. For example, if the fall check passes while T is
        // pending, nothing happens. When T later passes, both fields are null and super.complete
        // runs.
        if (fallCheck != null || otherCheck != null) {
            return;
        }
        super.complete(kickType, message);
    }

    protected abstract void onDelayedOtherCheckAdd();

    public void completeFallCheck(KickType kickType, String message) {
        // The null guard turns a second completion of the same sub-check into a no-op.
        if (fallCheck == null) {
            return;
        }
        // Remove check
        fallCheck.onRemoved();
        fallCheck = null;
        // Runs before the outcome is checked, so it applies whether the fall check passed or gave
        // a kick.
        connector.disableFalling(true);
        if (kickType != null) {
            connector.completeChecking(kickType, message);
            return;
        }
        complete(null, message);
    }

    public void completeOtherCheck(KickType kickType, String message) {
        if (otherCheck == null) {
            return;
        }
        // Remove check
        otherCheck.onRemoved();
        otherCheck = null;
        if (kickType != null) {
            connector.completeChecking(kickType, message);
            return;
        }
        complete(null, message);
    }

    public static class CustomFallCheck<T extends AbstractVirtualChecking> extends FallCheck {
        private final FallAndOtherCheck<T> fallAndOtherCheck;

        public CustomFallCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, long timeout, int minHeightToUpdate, ByteBufPacket cachedPacketSetSlot, CachedPerVersionFallData cachedFallData, ByteBufPacket tempCachedBlockPlacePacket, ByteBufPacket tempCachedBlockRemovePacket, FallAndOtherCheck<T> fallAndOtherCheck) {
            super(checkingFactory, connector, nullCordX, timeout, minHeightToUpdate, cachedPacketSetSlot, cachedFallData, tempCachedBlockPlacePacket, tempCachedBlockRemovePacket);
            this.fallAndOtherCheck = fallAndOtherCheck;
        }

        @Override
        public void complete(KickType kickType, String message) {
            fallAndOtherCheck.completeFallCheck(kickType, message);
        }

        @Override
        protected void startDelayedCheck() {
            // super runs first, then the second check starts. Both are then active from the moment
            // the fall check enters its delayed phase.
            super.startDelayedCheck();
            // Here we start other check
            fallAndOtherCheck.onDelayedOtherCheckAdd();
        }
    }
}
