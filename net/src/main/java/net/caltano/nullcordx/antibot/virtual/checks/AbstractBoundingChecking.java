/*
 * Base for virtual checks that keep the player inside an axis-aligned box. Each position packet
 * outside the box sends the player back to the default location and waits for the teleport
 * confirm. After MAX_TELEPORTS such returns, the next one kicks the player instead. A null box
 * turns confinement off, but look packets still clear pending teleports for protocol 47.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;

public abstract class AbstractBoundingChecking extends AbstractVirtualChecking {

    protected final AxisAlignedBounding axisAlignedBounding;
    /**
     * Counts teleports back and is never reset by the code shown. With MAX_TELEPORTS 3, three
     * teleports happen and the fourth time the player is outside the box while no teleport is
     * awaited, they are kicked.
     */
    protected int teleportBackAttempts = 0;

    public AbstractBoundingChecking(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding) {
        super(checkingFactory, connector, nullCordX);
        this.axisAlignedBounding = axisAlignedBounding;
    }

    @Override
    public void handle(PlayerPositionPacket playerPositionPacket) throws Exception {
        if (this.axisAlignedBounding == null) {
            return;
        }

        if (this.axisAlignedBounding.isInside(playerPositionPacket.getX(), playerPositionPacket.getY(), playerPositionPacket.getZ())) {
            return;
        }

        this.teleportToDefaultLocationAndWait();
    }

    @Override
    public void handle(PlayerPositionAndLookPacket playerPositionAndLookPacket) throws Exception {
        // This runs before the null-box test, so for protocol 47 an awaited teleport is cleared
        // even when confinement is off.
        if (this.connector.getProtocolVersion() == 47 && this.connector.getWaitingTeleport() != null) {
            this.connector.resetTeleportConfirm();
        }

        if (this.axisAlignedBounding == null) {
            return;
        }

        if (this.axisAlignedBounding.isInside(playerPositionAndLookPacket.getX(), playerPositionAndLookPacket.getY(), playerPositionAndLookPacket.getZ())) {
            return;
        }

        this.teleportToDefaultLocationAndWait();
    }

    public void teleportToDefaultLocation(final boolean flush) {
        this.connector.sendCachedPacket(this.nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPosition(), flush);
    }

    private void teleportToDefaultLocationAndWait() {
        // While a teleport is awaited, further positions outside the box neither count as attempts
        // nor resend the sync.
        if (this.connector.getWaitingTeleport() != null) {
            return;
        }

        if (this.teleportBackAttempts >= AntibotSettings.IMP.ANTIBOT.DIMENSION.ALLOWED_REGION.MAX_TELEPORTS) {
            this.connector.kick(KickType.FAILED_CHECK, "Too many teleportation to the spawn");
        } else {
            this.teleportBackAttempts++;

            if (this.nullCordX.canSendDebugLog()) {
                this.nullCordX.sendDebugLog("Player " + this.connector.getName() + " is outside the allowed region. Teleporting back. Attempts: " + this.teleportBackAttempts);
            }

            // The sync is flushed immediately, and the awaited confirm then stops further
            // out-of-box packets from stacking extra teleports.
            this.connector.disableFalling();
            this.teleportToDefaultLocation(true);
            this.connector.awaitTeleportConfirm();
        }
    }
}
