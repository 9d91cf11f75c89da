/*
 * Checks that a connecting client simulates falling the way a normal game client does, in a
 * virtual world sent by the proxy. The client is teleported to a spawn point standing on a
 * temporary stone block. Once it reports being on the ground with no teleport pending, the block
 * is removed and each reported Y step is compared with a precomputed per-tick fall speed. A
 * randomly chosen cached fall scenario may send a platform halfway down, which the player must
 * land on at an exact tick before being teleported back to spawn. The check passes after
 * maxCheckTime matching ticks, provided enough wall-clock time has passed.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.List;

import net.md_5.bungee.protocol.DefinedPacket;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.FastRandom;
import net.caltano.nullcordx.cache.CachedFallData;
import net.caltano.nullcordx.cache.CachedPerVersionFallData;
import net.caltano.nullcordx.cache.FallDataManager;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.protocol.ProtocolBlockType;
import net.caltano.nullcordx.protocol.packets.PlayerLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerOnGroundPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.TeleportConfirmPacket;

public class FallCheck extends AbstractVirtualChecking {

    /**
     * Limit for ignoredTicks; the check fails once more than 10 positions have been skipped or
     * forgiven since the last resetData.
     */
    private static final int MAX_IGNORED_TICKS = 10;

    /**
     * Number of matching fall ticks, counted in commonTicks, needed to pass; it also sets the
     * minimum wall-clock duration of the check.
     */
    private final long maxCheckTime;
    private final int minHeightReset;
    /**
     * Spawn teleport packet shared from the factory and resent by resetPosition at the start of
     * every drop.
     */
    private final ByteBufPacket spawnPacket;
    private final CachedPerVersionFallData cachedPerVersionFallData;
    private final ByteBufPacket tempCachedBlockPlacePacket;
    private final ByteBufPacket tempCachedBlockRemovePacket;

    /**
     * Wall-clock milliseconds when the real fall began, set in startDelayedCheck and used by the
     * too-fast check.
     */
    private long addTime = 0;
    private double y = 0;
    private boolean onGround = false;

    /**
     * Previous reported Y; resetData sets both Y fields to Double.MIN_VALUE, which
     * handlePlayerMove treats as "no position yet".
     */
    private double lastY = 0;

    /**
     * ticks counts from 1 within the current drop and restarts on every teleport confirm, while
     * commonTicks keeps growing across drops.
     */
    private int ticks = 1;
    private int commonTicks = 0;
    private int ignoredTicks = 0;

    /**
     * abilityToIgnoreFail is a single lag allowance, granted again after each platform hit or
     * height reset.
     */
    private boolean platformExists = false;
    private boolean abilityToIgnoreFail = true;

    /**
     * Timestamps of the two most recent tracked packets, used only for the debug delay.
     */
    private long packetDelay = System.currentTimeMillis();
    private long packetDelayOld = System.currentTimeMillis();

    /**
     * Scenario for the current drop, chosen on the first usable move after a reset and cleared by
     * resetData.
     */
    private CachedFallData cachedFallData = null;

    /**
     * waitOnGroundOnHit holds the deferred teleport to run once the player reports onGround after
     * landing on the platform.
     */
    private boolean waitOnGroundThenStartCheck = false;
    private Runnable waitOnGroundOnHit = null;

    public FallCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, long maxCheckTime,
                     int minHeightReset, ByteBufPacket spawnPacket, CachedPerVersionFallData cachedPerVersionFallData,
                     ByteBufPacket tempCachedBlockPlacePacket, ByteBufPacket tempCachedBlockRemovePacket) {
        super(checkingFactory, connector, nullCordX);

        this.maxCheckTime = maxCheckTime;
        this.minHeightReset = minHeightReset;
        this.spawnPacket = spawnPacket;
        this.cachedPerVersionFallData = cachedPerVersionFallData;
        this.tempCachedBlockPlacePacket = tempCachedBlockPlacePacket;
        this.tempCachedBlockRemovePacket = tempCachedBlockRemovePacket;
    }

    @Override
    public String getName() {
        return "Fall";
    }

    @Override
    public void onAdded(boolean flush) {
        // Switches to survival mode for the check; onRemoved restores the default mode.
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedGameModeSurvival());

        // Place a temporary block under the spawn position
        connector.sendCachedPacket(tempCachedBlockPlacePacket);
        // Queues the spawn teleport without flushing; the caller's flush flag is forwarded to
        // allowFalling instead.
        resetPosition(false);
        connector.allowFalling(flush);

        // Fall checking begins only after checkAndStartDelayedCheck sees the player grounded on
        // the temporary block.
        waitOnGroundThenStartCheck = true;
    }

    /**
     * Requires a confirmed teleport, an onGround report and a still-pending start; it runs after
     * every look, ground and movement packet.
     */
    private void checkAndStartDelayedCheck() {
        if(connector.getWaitingTeleport() != null || !onGround || !waitOnGroundThenStartCheck) {
            return;
        }

        startDelayedCheck();
    }

    /**
     * Removes the block under spawn, records the start time and teleports back to spawn so the
     * drop begins from the spawn height.
     */
    protected void startDelayedCheck() {
        waitOnGroundThenStartCheck = false;
        addTime = System.currentTimeMillis();
        connector.sendCachedPacket(tempCachedBlockRemovePacket);
        resetPosition(false);
        connector.allowFalling();

        connector.sendCachedPacket(nullCordX.getCachedPacketManager()
                .getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageFallChecking(), true);
    }

    /**
     * Runs the deferred platform-hit teleport once the client reports onGround, then clears it so
     * handlePlayerMove resumes.
     */
    private void checkAndContinueCheck() {
        if(!onGround || waitOnGroundOnHit == null) {
            return;
        }

        waitOnGroundOnHit.run();
        waitOnGroundOnHit = null;
    }

    @Override
    public void onRemoved() {
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedGameModeDefault());

        // resetData also sends the empty-blocks packet, so any platform still shown is cleared.
        resetData();
    }

    @Override
    public void onScheduledTask() {
        // Repeats the checking message at the configured delay.
        connector.sendCachedPacketWithDelay(nullCordX.getCachedPacketManager()
                .getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageFallChecking(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    @Override
    public void handle(PlayerLookPacket playerLookPacket) {
        packetDelayOld = packetDelay;
        packetDelay = System.currentTimeMillis();
        onGround = playerLookPacket.isOnGround();

        checkAndStartDelayedCheck();
        checkAndContinueCheck();
    }

    @Override
    public void handle(PlayerOnGroundPacket playerOnGroundPacket) throws Exception {
        packetDelayOld = packetDelay;
        packetDelay = System.currentTimeMillis();
        onGround = playerOnGroundPacket.isOnGround();

        checkAndStartDelayedCheck();
        checkAndContinueCheck();

        // Send debug
        sendDebug(playerOnGroundPacket);
    }

    @Override
    public void handle(PlayerPositionPacket playerPositionPacket) throws Exception {
        packetDelayOld = packetDelay;
        packetDelay = System.currentTimeMillis();
        lastY = y;
        y = playerPositionPacket.getY();
        onGround = playerPositionPacket.isOnGround();

        checkAndStartDelayedCheck();
        checkAndContinueCheck();
        handlePlayerMove(playerPositionPacket);
    }

    @Override
    public void handle(PlayerPositionAndLookPacket playerPositionAndLookPacket) throws Exception {
        packetDelayOld = packetDelay;
        packetDelay = System.currentTimeMillis();

        // Protocol 47 clients have no teleport confirm packet
        if(connector.getProtocolVersion() == 47 && connector.getWaitingTeleport() != null) {
            // This packet is taken as the teleport acknowledgement. The reset happens before Y is
            // stored, so lastY becomes the sentinel and handlePlayerMove skips this packet.
            resetData();
        }

        lastY = y;
        y = playerPositionAndLookPacket.getY();
        onGround = playerPositionAndLookPacket.isOnGround();

        checkAndStartDelayedCheck();
        checkAndContinueCheck();
        handlePlayerMove(playerPositionAndLookPacket);
    }

    @Override
    public void handle(TeleportConfirmPacket teleportConfirmPacket) throws Exception {
        packetDelayOld = packetDelay;
        packetDelay = System.currentTimeMillis();

        // Send debug
        sendDebug(teleportConfirmPacket);

        // Every per-drop field restarts here, so the first position after the confirm only sets
        // lastY and the next one is measured.
        resetData();
    }

    /**
     * The gates run in order: a pending start or hit, the no-position sentinel, a pending
     * teleport, a missing scenario, and then too many ignored ticks; each gate stops processing.
     */
    private void handlePlayerMove(DefinedPacket packet) {
        // Send debug
        sendDebug(packet);

        // Wait until the check has started and a pending hit has been handled
        if(waitOnGroundThenStartCheck || waitOnGroundOnHit != null) {
            return;
        }

        // Wait for first position from player
        if(lastY == Double.MIN_VALUE) {
            return;
        }

        // Wait for teleport from player
        if(connector.getWaitingTeleport() != null) {
            return;
        }

        // Get fall data
        if(cachedFallData == null) {
            // Scenarios are looked up by client protocol; an unmapped protocol fails the check.
            List<CachedFallData> data = cachedPerVersionFallData.getFallDataByProtocol(connector.getProtocolVersion());
            if(data == null) {
                complete(KickType.FAILED_FALLING, "Mapping for protocol " + connector.getProtocolVersion() + " is not found!");
                return;
            }

            // One scenario is picked uniformly at random per drop, so the platform height and
            // block vary between drops.
            cachedFallData = data.get(FastRandom.getFastRandom().nextInt(data.size()));
        }

        // Fail on too many ignored positions
        if(ignoredTicks > MAX_IGNORED_TICKS) {
            complete(KickType.FAILED_FALLING, "Too many ignored positions in fall check");
            return;
        }

        // Get hit ticks
        final int currentHitTick = cachedFallData.getHitTick();
        final int currentHitTickHalf = cachedFallData.getHitTickHalf();

        // Send the platform blocks halfway through the fall
        if(ticks == currentHitTickHalf && !platformExists) {
            ByteBufPacket solidBlocks = cachedFallData.getSolidBlocks();
            if(solidBlocks != null) {
                connector.sendCachedPacket(solidBlocks, true);
            }
            // Set even when there are no solid blocks, so the send is attempted at most once per
            // drop.
            platformExists = true;
        }

        // Check hit
        if(cachedFallData.getBlockType().getHeight() > 0) {
            // Only scenarios whose block has positive height expect a landing; reaching a tick
            // past the hit tick without landing fails.
            if(ticks > currentHitTick) {
                complete(KickType.FAILED_FALLING, "Failed block hit in fall check");
                return;
            } else if(ticks == currentHitTick && y == cachedFallData.getPlatformY() + cachedFallData.getBlockOffset()) {
                // If the client is already grounded it is teleported now; otherwise the teleport
                // waits for an onGround report, and handlePlayerMove returns early until then.
                if(onGround) {
                    resetPosition(true);
                } else {
                    // Run on onGround packet
                    waitOnGroundOnHit = () -> resetPosition(true);
                }

                abilityToIgnoreFail = true;
                return;
            }
        }

        // Speed is the drop since the previous position, normalised by FallDataManager; for
        // example, lastY 100 and y 99.92 gives a raw value of 0.08.
        final double currentSpeed = FallDataManager.normalizeSpeedDouble(lastY - y);
        // Ignore skipped position
        if(currentSpeed == 0) {
            // A repeated height does not advance ticks, but it counts toward MAX_IGNORED_TICKS.
            ignoredTicks++;
            return;
        }

        // Reset position when player fell below the reset height
        if(y < minHeightReset) {
            // Falling below minHeightReset sends the player back to spawn without failing; ticks
            // restart after the confirm.
            resetPosition(true);
            abilityToIgnoreFail = true;
            return;
        }

        // Compare speed
        if(currentSpeed != FallDataManager.getCachedTickSpeed(ticks)) {
            // Lag tolerance
            if(abilityToIgnoreFail) {
                // The first mismatch after a reset or hit is forgiven: it is counted as ignored
                // and the drop restarts from spawn. A second mismatch before the next hit or
                // height reset fails.
                abilityToIgnoreFail = false;
                ignoredTicks++;
                // This position will be ignored
                resetPosition(true);

                return;
            }

            complete(KickType.FAILED_FALLING, "Failed position in fall check");
            return;
        }

        // Check max ticks
        if(commonTicks >= maxCheckTime) {
            // Assumes 50 ms per tick with 500 ms of slack; for example, maxCheckTime 60 requires
            // at least 2500 ms since addTime.
            long shouldFallTime = maxCheckTime * 50L - 500L;
            if(System.currentTimeMillis() - addTime < shouldFallTime) {
                complete(KickType.FAILED_FALLING, "Too fast fall check completed");
                return;
            } else {
                complete();
                return;
            }
        }

        // Advance tick counters
        ticks++;
        // ticks drives the expected speed and hit timing of this drop, while commonTicks moves
        // toward maxCheckTime.
        commonTicks++;
    }

    /**
     * Teleports to spawn and marks the connector as awaiting a confirm, which pauses
     * handlePlayerMove and the start gate until the confirm arrives.
     */
    public void resetPosition(boolean flush) {
        connector.sendCachedPacket(spawnPacket, flush);
        connector.awaitTeleportConfirm();
    }

    /**
     * commonTicks, addTime and abilityToIgnoreFail are left untouched, so progress across drops is
     * kept.
     */
    private void resetData() {
        connector.resetTeleportConfirm();
        ticks = 1;
        y = Double.MIN_VALUE;
        lastY = Double.MIN_VALUE;
        ignoredTicks = 0;
        onGround = false;

        if(cachedFallData != null) {
            // Clears this scenario's platform on the client before the scenario is forgotten.
            ByteBufPacket packet = cachedFallData.getEmptyBlocks();
            if(packet != null) {
                connector.sendCachedPacket(packet, true);
            }
            cachedFallData = null;
        }

        platformExists = false;
    }

    /**
     * Builds one log line of the check state; before a scenario is chosen, the block, hit tick and
     * platform Y show as AIR, 0 and 0.
     */
    private void sendDebug(DefinedPacket packet) {
        if(!nullCordX.canSendDebugLog()) {
            return;
        }

        ProtocolBlockType blockType = ProtocolBlockType.AIR;
        int currentHitTick = 0;
        int platformY = 0;

        if(cachedFallData != null) {
            blockType = cachedFallData.getBlockType();
            currentHitTick = cachedFallData.getHitTick();
            platformY = cachedFallData.getPlatformY();
        }

        // Milliseconds between the two most recent tracked packets.
        long delay = packetDelay - packetDelayOld;
        nullCordX.sendDebugLog("PL " + connector.getName() + ". SPD: " +
                FallDataManager.normalizeSpeedDouble(lastY - y) + "/" + FallDataManager.getCachedTickSpeed(ticks) +
                ". LY: " + lastY + ". Y: " + y + ". TS: " + ticks + ". CT: " + commonTicks + ". IT: " +
                ignoredTicks + ". OG: " + onGround + ". WOGTSC: " + waitOnGroundThenStartCheck + ". WOGOH: " + (waitOnGroundOnHit != null) +
                ". TW: " + (connector.getWaitingTeleport() != null) + ". CH: " + currentHitTick + ". PY: " + platformY +
                ". BLCK: " + blockType.name() + ". PE: " + platformExists + ". ATIF: " + abilityToIgnoreFail + ". PT: " +
                packet.getClass().getSimpleName() + ". DY: " + delay + "ms"
        );
    }

    /**
     * Replaces the start timestamp that the too-fast completion check compares against.
     */
    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

}
