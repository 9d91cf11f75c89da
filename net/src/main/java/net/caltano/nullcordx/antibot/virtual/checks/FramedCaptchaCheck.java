/*
 * Runs an item-frame captcha: it spawns a grid of item frames holding map pieces, and the player
 * turns individual frames by interacting with them until the picture matches the answer.
 * sendCaptcha must run first, because it builds the entity-id map that every interaction is
 * checked against and resets the per-captcha click and location history. Look and position packets
 * keep a timestamped history of where the player stood and faced. Each accepted click is also
 * recorded with its time. When the captcha is completed, a direction check can run on a utility
 * thread, ray-tracing from those recorded positions to the clicked frames, before the parent's
 * completion runs on the channel's event loop.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.antibot.AntiBotManagerImpl;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.CachedSpawnEntityItemFramePacket;
import net.caltano.nullcordx.api.cache.CaptchaHolder;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedCaptcha;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.api.utils.location.Location3D;
import net.caltano.nullcordx.api.utils.location.Vector3D;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.protocol.packets.EntityInteractPacket;
import net.caltano.nullcordx.protocol.packets.PlayerLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;

import static net.caltano.nullcordx.config.AntibotSettings.IMP;

/**
 * Adds frame spawning, frame rotation and a look-direction check on top of the parent captcha
 * logic, which keeps answer handling and completion.
 */
public class FramedCaptchaCheck extends HandCaptchaCheck {

    private final AntiBotManagerImpl antiBotManager;
    /**
     * Null until the first sendCaptcha; while it is null, interact packets are ignored.
     */
    protected Int2ObjectMap<FrameRotation> rotatedFramesByEntityId = null;
    /**
     * Filled alongside the entity-id map from the same spawn packets, so both maps share one
     * FrameRotation per frame.
     */
    protected Int2ObjectMap<FrameRotation> rotatedFramesByMapId = null;
    protected CachedEntityFrameData entityFrameData = null;
    /**
     * Time of the last accepted rotation; clicks arriving within MAX_ROTATION_COOLDOWN of it are
     * counted as violations instead of rotating a frame.
     */
    private long entityInteractCooldown = System.currentTimeMillis();
    /**
     * Reset only by resetFrameRotations, so violations pile up across the whole life of one
     * captcha.
     */
    private int entityInteractFactViolations = 0;
    private Location3D oldLocation = new Location3D(IMP.ANTIBOT.DIMENSION.LOCATION);
    private Location3D currentLocation = new Location3D(IMP.ANTIBOT.DIMENSION.LOCATION);
    /**
     * Player positions with their arrival times, later matched to click times; the record types
     * use value equality, so an identical location and time is stored once.
     */
    private final Set<ReceivedLocation> receivedLocations = new HashSet<>();
    private final Set<ReceivedClick> receivedClicks = new HashSet<>();

    public FramedCaptchaCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding, int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answerPrefix, CachedMessagesByLanguage<CachedArrayPackets> messagesAttemptsByLanguage) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesAttemptsByLanguage);
        this.antiBotManager = BungeeCord.getInstance().getNullCordX().getAntiBotManager();
        // Seeds the history with the configured spawn location at construction time.
        this.receivedLocations.add(new ReceivedLocation(
                new Location3D(IMP.ANTIBOT.DIMENSION.LOCATION), System.currentTimeMillis()
        ));
    }

    @Override
    public String getName() {
        return "FramedCaptcha";
    }

    @Override
    public void onAdded(boolean flush) {
        connector.disableFalling();
        connector.sendCachedPacket(nullCordX
                .getCachedPacketManager()
                .getCachedMessagesByLanguage(this.connector.getLanguageType())
                .getCachedMessageCheckingFramedCaptcha());
        sendCaptcha(flush);
    }

    @Override
    public void onRemoved() {
        if (entityFrameData != null) {
            // Clients reporting protocol version 755 get the legacy removal packet list; every
            // other version gets a single removal packet, and both are flushed at once.
            if (connector.getProtocolVersion() == 755) {
                connector.sendCachedPackets(entityFrameData.getCachedRemoveItemFramesLegacy(), true);
            } else {
                connector.sendCachedPacket(entityFrameData.getCachedRemoveItemFrames(), true);
            }
        }
    }

    @Override
    public void handle(PlayerLookPacket playerLookPacket) throws Exception {
        // Look packets carry no position, so the overload below keeps the last known x, y and z.
        changeLocation(playerLookPacket.getYaw(), playerLookPacket.getPitch());
        super.handle(playerLookPacket);
    }

    @Override
    public void handle(PlayerPositionPacket playerPositionPacket) throws Exception {
        changeLocation(playerPositionPacket.getX(), playerPositionPacket.getY(), playerPositionPacket.getZ());
        super.handle(playerPositionPacket);
    }

    @Override
    public void handle(PlayerPositionAndLookPacket playerPositionAndLookPacket) throws Exception {
        changeLocation(playerPositionAndLookPacket.getX(), playerPositionAndLookPacket.getY(), playerPositionAndLookPacket.getZ(), playerPositionAndLookPacket.getYaw(), playerPositionAndLookPacket.getPitch());
        super.handle(playerPositionAndLookPacket);
    }

    /**
     * Each overload moves the current location into oldLocation and fills in any missing fields
     * from it, so a position-only packet keeps the previous yaw and pitch.
     */
    private void changeLocation(double x, double y, double z, float yaw, float pitch) {
        this.oldLocation = currentLocation;
        this.currentLocation = new Location3D(x, y, z, yaw, pitch);
        receivedLocations.add(new ReceivedLocation(currentLocation, System.currentTimeMillis()));
    }

    private void changeLocation(double x, double y, double z) {
        this.oldLocation = currentLocation;
        this.currentLocation = new Location3D(x, y, z, oldLocation.getYaw(), oldLocation.getPitch());
        receivedLocations.add(new ReceivedLocation(currentLocation, System.currentTimeMillis()));
    }

    private void changeLocation(float yaw, float pitch) {
        this.oldLocation = currentLocation;
        this.currentLocation = new Location3D(oldLocation.getX(), oldLocation.getY(), oldLocation.getZ(), yaw, pitch);
        receivedLocations.add(new ReceivedLocation(currentLocation, System.currentTimeMillis()));
    }

    @Override
    public void handle(EntityInteractPacket entityInteractPacket) throws Exception {
        if (rotatedFramesByEntityId == null) return;
        int type = entityInteractPacket.getType();
        // Interact types outside 0 to 2 fail the captcha at once; type 2 passes this check but is
        // then ignored, as is any packet whose hand is not 0.
        if (type > 2 || type < 0) {
            complete(KickType.FAILED_CAPTCHA, "Wrong interact type! We got " + type);
        } else {
            if (entityInteractPacket.getHand() != 0) return;
            if (type == 0 || type == 1) {
                int entityId = entityInteractPacket.getEntityId();
                // An entity id not spawned for this captcha fails it immediately.
                FrameRotation frameRotation = rotatedFramesByEntityId.get(entityId);
                if (frameRotation == null) {
                    complete(KickType.FAILED_CAPTCHA, "Wrong interacted entity id! We got " + entityId);
                    return;
                }
                // For example, with a cooldown of 200 ms, a click 150 ms after the previous
                // accepted one rotates nothing and adds a violation. Once the violation count has
                // already reached MAX_ROTATION_VIOLATIONS, the next fast click fails the captcha.
                if (System.currentTimeMillis() - entityInteractCooldown > IMP.ANTIBOT.DIMENSION.ITEM_FRAME.MAX_ROTATION_COOLDOWN) {
                    entityInteractCooldown = System.currentTimeMillis();
                    // Only clicks that pass the cooldown are recorded for the direction check.
                    receivedClicks.add(new ReceivedClick(frameRotation, System.currentTimeMillis()));
                    onFrameRotation(frameRotation, type, entityId);
                } else {
                    if (entityInteractFactViolations >= IMP.ANTIBOT.DIMENSION.ITEM_FRAME.MAX_ROTATION_VIOLATIONS) {
                        complete(KickType.FAILED_CAPTCHA, "Too fast entity interaction!");
                        return;
                    }
                    entityInteractFactViolations += 1;
                }
            }
        }
    }

    /**
     * Sends a cached metadata packet that shows the given frame at the given rotation;
     * entityFrameData must already be set by sendCaptcha.
     */
    public void updateRotationAtFrame(int entityId, ProtocolItemFrameRotationType rotate) {
        connector.sendCachedPacket(entityFrameData.getRightFrameMetaByIdAndRotation(entityId, rotate), true);
    }

    public void onFrameRotation(FrameRotation frameRotation, int type, int entityId) {
        ProtocolItemFrameRotationType rotate = frameRotation.getRotation();
        // Type 0 turns the frame one step forward and type 1 one step back. The client is updated
        // before the stored rotation changes, so both always end on the same value.
        if (type == 0) {
            rotate = rotate.getNextRotation();
        } else {
            rotate = rotate.getPrevRotation();
        }
        updateRotationAtFrame(entityId, rotate);
        frameRotation.setRotation(rotate);
    }

    @Override
    public void onScheduledTask() {
        // Resends the checking message after the configured delay, in the player's language.
        connector.sendCachedPacketWithDelay(
                nullCordX
                        .getCachedPacketManager()
                        .getCachedMessagesByLanguage(this.connector.getLanguageType())
                        .getCachedMessageCheckingFramedCaptcha(), IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    @Override
    public void sendCaptcha(boolean flush) {
        // Frames from a previous captcha are removed first, with the same version split as
        // onRemoved but without flushing.
        if (entityFrameData != null) {
            if (connector.getProtocolVersion() == 755) {
                connector.sendCachedPackets(entityFrameData.getCachedRemoveItemFramesLegacy());
            } else {
                connector.sendCachedPacket(entityFrameData.getCachedRemoveItemFrames());
            }
        }
        CaptchaHolder<? extends CachedFramesFramedCaptcha<? extends ByteBufPacket>> holder = this.nullCordX.getCachedCaptchaManager().getCachedFramedCaptchaPackets().randomCaptcha();
        // When no captcha has been generated, the check fails instead of showing the player an
        // empty grid.
        if (holder == null) {
            complete(KickType.FAILED_CAPTCHA, getName() + " was not generated");
            return;
        }
        CachedFramesFramedCaptcha<? extends ByteBufPacket> cachedFrames = holder.getCaptcha();
        entityFrameData = cachedFrames.getEntityFrameData();
        // Every FrameRotation starts at UP, so the metadata sent just below must be the UP set to
        // keep server and client state in step.
        resetFrameRotations(entityFrameData);
        spawnEntityFrames();
        Collection<ByteBufPacket> metas = entityFrameData.getFrameMetaByRotation(ProtocolItemFrameRotationType.UP).values();
        for (ByteBufPacket meta : metas) {
            connector.sendCachedPacket(meta);
        }
        // Taken from the same holder as the frames, so the expected answer always belongs to the
        // picture being shown.
        this.captchaAnswerGenerator = holder.getAnswer();
        for (ByteBufPacket packet : cachedFrames.getFrames()) {
            connector.sendCachedPacket(packet);
        }
        // Movement packets are only considered after the client confirms this teleport.
        teleportToCaptcha();
        if (flush) {
            connector.getChannel().getHandle().flush();
        }
    }

    public void teleportToCaptcha() {
        teleportToDefaultLocation(false);
        connector.awaitTeleportConfirm();
    }

    public void spawnEntityFrames() {
        for (CachedSpawnEntityItemFramePacket entitySpawn : entityFrameData.getCachedItemFramesSpawn()) {
            connector.sendCachedPacket(entitySpawn);
        }
    }

    @Override
    public void teleportToDefaultLocation(boolean flush) {
        boolean centeredSpawn = false;
        CachedEntityFrameData cachedEntityFrameData = entityFrameData;
        if (cachedEntityFrameData != null) {
            // An even number of rows puts the grid's middle between two frames, so the centered
            // position packet is sent instead of the normal one.
            centeredSpawn = cachedEntityFrameData.getRows() % 2 == 0;
        }
        connector.sendCachedPacket(centeredSpawn ? this.nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPositionCentered() : this.nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPosition(), flush);
    }

    @Override
    public void onCaptchaComplete(boolean completed) {
        // When the direction check is enabled, the parent's completion is deferred to the async
        // path and must not also run here.
        if (checkInteractions(completed)) return;
        super.onCaptchaComplete(completed);
    }

    /**
     * Returns true when the check was scheduled, which means completion will be decided later. A
     * threshold of -1.0 disables the check and returns false. The click and location sets are
     * copied first, because the event loop keeps changing them while the utility task runs.
     */
    private boolean checkInteractions(boolean completed) {
        double percentThreshold = IMP.ANTIBOT.DIMENSION.ITEM_FRAME.PLAYER_DIRECTION_THRESHOLD;
        if (percentThreshold != -1.0D) {
            List<ReceivedClick> clicks = new ArrayList<>(receivedClicks);
            List<ReceivedLocation> locations = new ArrayList<>(receivedLocations);
            antiBotManager.submitUtilsTask(() -> {
                // The player may have left, or moved on to another check, while the task was
                // queued; in either case the result is dropped.
                if (connector.isDisconnected()) return;
                if (connector.getCurrentChecking() != this) return;
                List<ReceivedLocation> foundLocations = new ArrayList<>();
                // For each click, the first recorded location within 100 ms of it is collected.
                // Clicks with no nearby location add nothing, but they still count towards the
                // total.
                for (ReceivedClick receivedClick : clicks) {
                    long clickTime = receivedClick.getTime();
                    for (ReceivedLocation receivedLocation : locations) {
                        if (Math.abs(clickTime - receivedLocation.getTime()) <= 100) {
                            foundLocations.add(receivedLocation);
                            break;
                        }
                    }
                }
                int count = clicks.size();
                int collidedCount = 0;
                // A click counts as collided when a ray from any collected location reaches that
                // click's frame box.
                for (ReceivedClick receivedClick : clicks) {
                    for (ReceivedLocation receivedLocation : foundLocations) {
                        if (startRaytracingToBoundingBox(receivedClick.getRotationData().getAxisAlignedBounding(), receivedLocation.getLocation3D())) {
                            collidedCount += 1;
                            break;
                        }
                    }
                }
                if (count > 0) {
                    // For example, with 4 clicks and 3 collided the ratio is 0.75. Against a
                    // threshold of 0.8 that fails the captcha on the event loop; otherwise the
                    // parent completion runs there. With zero clicks no ratio is computed, and
                    // completion goes ahead.
                    double percent = 1D / count * collidedCount;
                    if (percent < percentThreshold) {
                        // complete and the parent completion are posted back to the channel's
                        // event loop, so connection state is only changed on that thread. Each
                        // posted task checks again that the player is still connected and on this
                        // check.
                        connector.getChannel().getHandle().eventLoop().execute(() -> {
                            if (connector.isDisconnected()) return;
                            if (connector.getCurrentChecking() != this) return;
                            complete(KickType.FAILED_CAPTCHA, "Failed direction check");
                        });
                        return;
                    }
                }
                connector.getChannel().getHandle().eventLoop().execute(() -> {
                    if (connector.isDisconnected()) return;
                    if (connector.getCurrentChecking() != this) return;
                    super.onCaptchaComplete(completed);
                });
            });
            return true;
        }
        return false;
    }

    /**
     * Walks from eye height along the look direction in 0.05-block steps, about 64 steps covering
     * about 3.2 blocks. It reports a hit as soon as a sampled point lies inside the box, so a box
     * thinner than one step can be passed over.
     */
    private boolean startRaytracingToBoundingBox(AxisAlignedBounding axisAlignedBounding, Location3D from) {
        Vector3D headDirection = Vector3D.getDirection(from.getYaw(), from.getPitch());
        final double maxRange = 3.2D;
        final double maxStep = 0.05D;
        double maxIterations = maxRange / maxStep;
        Vector3D step = headDirection
                .copy()
                .normalize()
                .multiply(Vector3D.of(maxStep, maxStep, maxStep));

        final double headHeight = 1.62D;
        // The ray starts 1.62 blocks above the feet position to match the eyes.
        Vector3D currentPosition = Vector3D.of(from.getX(), from.getY() + headHeight, from.getZ());

        for (int i = 0; i < maxIterations; i++) {
            if (axisAlignedBounding.isInside(currentPosition)) {
                return true;
            }
            currentPosition.add(step);
        }
        return false;
    }

    /**
     * Builds fresh maps from the spawn packets and only then swaps them in. It also clears the
     * violation count and both histories, so nothing carries over from an earlier captcha.
     */
    public void resetFrameRotations(CachedEntityFrameData entityFrameData) {
        Int2ObjectMap<FrameRotation> rotatedFramesByEntityId = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<FrameRotation> rotatedFramesByMapId = new Int2ObjectOpenHashMap<>();
        for (CachedSpawnEntityItemFramePacket cachedSpawnEntityItemFramePacket : entityFrameData.getCachedItemFramesSpawn()) {
            int entityId = cachedSpawnEntityItemFramePacket.getEntityId();
            int mapId = cachedSpawnEntityItemFramePacket.getMapId();
            double x = cachedSpawnEntityItemFramePacket.getX();
            double y = cachedSpawnEntityItemFramePacket.getY();
            double z = cachedSpawnEntityItemFramePacket.getZ();
            AxisAlignedBounding axisAlignedBounding = cachedSpawnEntityItemFramePacket.getAxisAlignedBounding();
            FrameRotation frameRotation = new FrameRotation(entityId, x, y, z, axisAlignedBounding);
            rotatedFramesByEntityId.put(entityId, frameRotation);
            rotatedFramesByMapId.put(mapId, frameRotation);
        }
        this.rotatedFramesByEntityId = rotatedFramesByEntityId;
        this.rotatedFramesByMapId = rotatedFramesByMapId;
        this.entityInteractFactViolations = 0;
        this.receivedLocations.clear();
        this.receivedClicks.clear();
    }

    @Data
    public static class FrameRotation {
        private final int frameEntityId;
        private final double x;
        private final double y;
        private final double z;
        private final AxisAlignedBounding axisAlignedBounding;
        private ProtocolItemFrameRotationType rotation;

        public FrameRotation(int frameEntityId, double x, double y, double z, AxisAlignedBounding axisAlignedBounding) {
            // New frames start at UP, matching the metadata that sendCaptcha sends at spawn.
            this.rotation = ProtocolItemFrameRotationType.UP;
            this.frameEntityId = frameEntityId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.axisAlignedBounding = axisAlignedBounding;
        }
    }

    @Data
    public static final class ReceivedLocation {
        private final Location3D location3D;
        private final long time;
    }

    @Data
    public static final class ReceivedClick {
        private final FrameRotation rotationData;
        private final long time;
    }
}
