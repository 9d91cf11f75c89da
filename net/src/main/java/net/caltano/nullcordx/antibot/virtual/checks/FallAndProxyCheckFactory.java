package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.md_5.bungee.protocol.Protocol;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.ConditionData;
import net.caltano.nullcordx.api.checking.LazyLoadedCheckingFactory;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CachedPerVersionFallData;
import net.caltano.nullcordx.cache.EmptyCachedPacket;
import net.caltano.nullcordx.cache.FallDataManager;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolBlockType;
import net.caltano.nullcordx.protocol.ProtocolPosition;
import net.caltano.nullcordx.protocol.packets.SynchronizePlayerPositionPacket;

/**
 * The base class for creating fall and proxy check factories.
 * This class is responsible for initializing and caching the necessary data
 * for the checks it creates.
 */
public abstract class FallAndProxyCheckFactory extends LazyLoadedCheckingFactory {

    private final Class<? extends AbstractVirtualChecking> type;
    private final AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_PROXY_TEMPLATE data;
    private final ForkJoinPool executor;
    private final CheckingFactoriesImpl checkingFactories;

    /**
     * Fall check data holder for java players
     */
    protected CachedPerVersionFallData cachedFallDataForJavaList;
    /**
     * Fall check data holder for geyser players
     */
    protected CachedPerVersionFallData cachedFallDataForGeyserList;

    /**
     * Cached block placement packet to prevent player falling
     */
    protected ByteBufPacket tempCachedBlockPlacePacket = new EmptyCachedPacket();
    /**
     * Cached block removal packet to allow player falling
     */
    protected ByteBufPacket tempCachedBlockRemovePacket = new EmptyCachedPacket();
    /**
     * Cached position packet that moves the player to the spawn position of the check
     */
    protected ByteBufPacket cachedSynchronizePlayerPosition = new EmptyCachedPacket();

    /**
     * Constructs a new FallAndProxyCheckFactory instance.
     *
     * @param name The name of the factory
     * @param conditionData The data for activation for this check
     * @param type The type of the check created by this factory.
     * @param data The template containing configuration settings for the fall and proxy check.
     * @param executor The ForkJoinPool used for asynchronous operations.
     * @param checkingFactories The CheckingFactories instance for managing checks.
     */
    public FallAndProxyCheckFactory(String name, ConditionData conditionData, Class<? extends AbstractVirtualChecking> type,
                                    AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_PROXY_TEMPLATE data, ForkJoinPool executor, CheckingFactoriesImpl checkingFactories) {
        super(name, conditionData);
        this.type = type;
        this.data = data;
        this.executor = executor;
        this.checkingFactories = checkingFactories;

        // Initialize empty fall data
        this.cachedFallDataForJavaList = new CachedPerVersionFallData(new Int2ObjectOpenHashMap<>());
        this.cachedFallDataForGeyserList = new CachedPerVersionFallData(new Int2ObjectOpenHashMap<>());
    }

    @Override
    public Class<? extends AbstractVirtualChecking> getType() {
        return type;
    }

    /**
     * Lazily loads the cached fall check data and packets.
     * Does nothing if they are already loaded.
     */
    @Override
    public void lazyLoad() {
        // Repeated calls after a successful load keep the existing packets and fall data instead
        // of rebuilding them.
        if(lazyLoaded) return;

        Set<ProtocolBlockType> blockTypes = new HashSet<>();
        // An empty block list leaves the set empty; "*" adds every default block, and duplicates
        // collapse because the set is a HashSet.
        for(String block : data.HIT_PLATFORM_BLOCKS) {
            if(block.equalsIgnoreCase("*")) {
                blockTypes.addAll(ProtocolBlockType.getDefaultBlocks());
                continue;
            }

            ProtocolBlockType blockType;
            try {
                blockType = ProtocolBlockType.valueOf(block.toUpperCase(Locale.ROOT));
            } catch (Exception exception) {
                checkingFactories.getLogger().warning("Failed to parse block type '" + block + "' for fall and proxy check '" + getName() + "'");
                continue;
            }

            blockTypes.add(blockType);
        }

        // Create the spawn location and packets
        final AntibotSettings.ANTIBOT.DIMENSION.LOCATION location = AntibotSettings.IMP.ANTIBOT.DIMENSION.LOCATION;
        // The player is placed at the configured dimension location, at this template's spawn
        // height, with a fixed yaw and pitch, and the teleport id is the one the checking
        // factories wait for.
        this.cachedSynchronizePlayerPosition = CachedPacket.create(new SynchronizePlayerPositionPacket(location.X, data.SPAWN_HEIGHT,
                location.Z, 90.0F, 38.0F, checkingFactories.getWaitingTeleportId()), Protocol.FILTER);
        // The support block sits one block below the spawn height, for example at Y 99 for a spawn
        // height of 100, so the player stands on it before the fall starts.
        this.tempCachedBlockPlacePacket = FallCheckFactory.createSingleBlock(new ProtocolPosition((int) location.X,
                data.SPAWN_HEIGHT - 1, (int) location.Z), ProtocolBlockType.STONE);
        // The removal targets the same position as the placed block so that sending it opens the
        // drop.
        this.tempCachedBlockRemovePacket = FallCheckFactory.createSingleBlock(new ProtocolPosition((int) location.X,
                data.SPAWN_HEIGHT - 1, (int) location.Z), ProtocolBlockType.AIR);

        // Initialize fall data for different platforms
        this.cachedFallDataForJavaList = FallDataManager.createCachedPerVersionFallData(executor, data.SPAWN_HEIGHT,
                data.HIT_PLATFORM_MIN_HEIGHT, data.HIT_PLATFORM_MAX_HEIGHT, data.HIT_PLATFORM_ENABLED, false, blockTypes);
        // Geyser players get their own fall data, built with the same settings but with the
        // platform flag set to true.
        this.cachedFallDataForGeyserList = FallDataManager.createCachedPerVersionFallData(executor, data.SPAWN_HEIGHT,
                data.HIT_PLATFORM_MIN_HEIGHT, data.HIT_PLATFORM_MAX_HEIGHT, data.HIT_PLATFORM_ENABLED, true, blockTypes);

        // The flag is set only after every field is assigned, so unload never releases a packet
        // that was only partly built.
        this.lazyLoaded = true;
    }

    /**
     * Releases the cached fall check data and packets.
     * Does nothing if they are not loaded.
     */
    @Override
    public void unload() {
        // Without this guard, a second unload would release the same packets again.
        if(!lazyLoaded) return;

        this.tempCachedBlockPlacePacket.release();
        this.tempCachedBlockRemovePacket.release();
        this.cachedSynchronizePlayerPosition.release();
        this.cachedFallDataForJavaList.release();
        this.cachedFallDataForGeyserList.release();
        // Once cleared, a later lazyLoad rebuilds fresh packets in place of the released ones.
        this.lazyLoaded = false;
    }

}
