/*
 * Passes a player who stays in a bounded area, with falling disabled, for at least maxCheckTime
 * milliseconds, measured from the first keep-alive. onAdded records a start time and shows the
 * empty-checking message. The first keep-alive resets that time, and completion is tested only
 * when a later keep-alive arrives.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.md_5.bungee.protocol.packet.KeepAlive;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.config.AntibotSettings;

public class EmptyCheck extends AbstractBoundingChecking {
    private final int maxCheckTime;

    /**
     * Start of the timed window in milliseconds. It is set in onAdded and overwritten by the first
     * keep-alive.
     */
    private long addTime = 0;
    /**
     * True until the first keep-alive has been seen.
     */
    private boolean waitFirstPacket = true;

    public EmptyCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding, int maxCheckTime) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding);
        this.maxCheckTime = maxCheckTime;
    }

    @Override
    public String getName() {
        return "Empty";
    }

    @Override
    public void onAdded(boolean flush) {
        addTime = System.currentTimeMillis();

        connector.disableFalling();
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPosition());
        connector.awaitTeleportConfirm();

        connector.sendCachedPacket(
                nullCordX.getCachedPacketManager()
                        .getCachedMessagesByLanguage(connector.getLanguageType())
                        .getCachedMessageEmptyChecking(), flush);
    }

    @Override
    public void onRemoved() {

    }

    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(
                nullCordX.getCachedPacketManager()
                        .getCachedMessagesByLanguage(connector.getLanguageType())
                        .getCachedMessageEmptyChecking(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    @Override
    public void handle(KeepAlive keepAlive) throws Exception {
        if (waitFirstPacket) {
            waitFirstPacket = false;
            addTime = System.currentTimeMillis();
            return;
        }

        // Example: maxCheckTime is 5000 and the first keep-alive at 1000 sets addTime. A
        // keep-alive at 4000 gives 3000 and keeps waiting; one at 6000 gives 5000 and completes.
        // The actual wait is therefore rounded up to the next keep-alive.
        if (System.currentTimeMillis() - addTime >= maxCheckTime) {
            complete();
        }
    }
}
