/*
 * Creates FallCheck instances and owns the cached packets and fall scenarios that those checks
 * share. lazyLoad parses the configured platform block names and builds the spawn teleport and the
 * place and remove packets for the block under spawn. It then precomputes per-protocol fall data
 * separately for Java and Geyser clients, and unload releases all of it. Until lazyLoad runs, the
 * fields hold empty placeholders, so any check created earlier receives those. createSingleBlock
 * is also called by FallAndProxyCheckFactory.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.md_5.bungee.protocol.Protocol;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.CheckingUser;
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
import net.caltano.nullcordx.protocol.packets.BlockUpdatePacket;
import net.caltano.nullcordx.protocol.packets.SynchronizePlayerPositionPacket;

public class FallCheckFactory extends LazyLoadedCheckingFactory {

    private final AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_CHECK_TEMPLATE data;
    private final ForkJoinPool executor;
    private final CheckingFactoriesImpl checkingFactories;

    /**
     * Replaced by lazyLoad and released by unload; every check created in between holds these same
     * instances.
     */
    private ByteBufPacket tempCachedBlockPlacePacket = new EmptyCachedPacket();
    private ByteBufPacket tempCachedBlockRemovePacket = new EmptyCachedPacket();
    private ByteBufPacket cachedSynchronizePlayerPosition = new EmptyCachedPacket();
    private CachedPerVersionFallData cachedFallDataForJavaList = new CachedPerVersionFallData(
            new Int2ObjectOpenHashMap<>());
    private CachedPerVersionFallData cachedFallDataForGeyserList = new CachedPerVersionFallData(
            new Int2ObjectOpenHashMap<>());

    public FallCheckFactory(String name, ConditionData conditionData,
                            AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_CHECK_TEMPLATE data, ForkJoinPool executor,
                            CheckingFactoriesImpl checkingFactories) {
        super(name, conditionData);
        this.data = data;
        this.executor = executor;
        this.checkingFactories = checkingFactories;
    }

    @Override
    public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
        // Geyser connections get the fall data computed with the Geyser flag; all other
        // connections get the Java data.
        return new FallCheck(this, connector, nullCordX, data.MAX_CHECK_TIME, data.MIN_HEIGHT_RESET,
                cachedSynchronizePlayerPosition, connector.isGeyser() ?
                cachedFallDataForGeyserList : cachedFallDataForJavaList,
                tempCachedBlockPlacePacket, tempCachedBlockRemovePacket);
    }

    @Override
    public Class<? extends AbstractVirtualChecking> getType() {
        return FallCheck.class;
    }

    @Override
    public void lazyLoad() {
        // A repeat call keeps the existing packets rather than rebuilding and leaking them.
        if(lazyLoaded) {
            return;
        }

        // "*" adds the default block set, and unknown names are logged and skipped, so a list of
        // only invalid names gives an empty set.
        Set<ProtocolBlockType> blockTypes = new HashSet<>();
        for(String block : data.HIT_PLATFORM_BLOCKS) {
            if(block.equalsIgnoreCase("*")) {
                blockTypes.addAll(ProtocolBlockType.getDefaultBlocks());
                continue;
            }

            ProtocolBlockType blockType;
            try {
                // Names are matched after upper-casing in the root locale, so "stone" resolves to
                // STONE; an unknown name throws and is caught below.
                blockType = ProtocolBlockType.valueOf(block.toUpperCase(Locale.ROOT));
            } catch (Exception exception) {
                checkingFactories.getLogger().warning("Failed to parse block type '" + block +
                        "' for fall check '" + getName() + "'");
                continue;
            }

            blockTypes.add(blockType);
        }

        final AntibotSettings.ANTIBOT.DIMENSION.LOCATION location = AntibotSettings.IMP.ANTIBOT.DIMENSION.LOCATION;
        // Spawn teleport to the configured dimension X and Z at SPAWN_HEIGHT, with yaw 90 and
        // pitch 0, carrying the factories' waiting teleport id.
        this.cachedSynchronizePlayerPosition = CachedPacket.create(new SynchronizePlayerPositionPacket(location.X,
                data.SPAWN_HEIGHT, location.Z, 90.0F, 0F, checkingFactories.getWaitingTeleportId()), Protocol.FILTER);
        // The temporary block sits one below spawn at the truncated X and Z; for example, spawn
        // height 100 places stone at Y 99.
        this.tempCachedBlockPlacePacket = createSingleBlock(new ProtocolPosition((int) location.X,
                data.SPAWN_HEIGHT - 1, (int) location.Z), ProtocolBlockType.STONE);
        this.tempCachedBlockRemovePacket = createSingleBlock(new ProtocolPosition((int) location.X,
                data.SPAWN_HEIGHT - 1, (int) location.Z), ProtocolBlockType.AIR);

        // Both platforms get identical parameters except the Geyser flag.
        this.cachedFallDataForJavaList = FallDataManager.createCachedPerVersionFallData(executor, data.SPAWN_HEIGHT,
                data.HIT_PLATFORM_MIN_HEIGHT, data.HIT_PLATFORM_MAX_HEIGHT, data.HIT_PLATFORM_ENABLED, false, blockTypes);
        this.cachedFallDataForGeyserList = FallDataManager.createCachedPerVersionFallData(executor, data.SPAWN_HEIGHT,
                data.HIT_PLATFORM_MIN_HEIGHT, data.HIT_PLATFORM_MAX_HEIGHT, data.HIT_PLATFORM_ENABLED, true, blockTypes);

        // Set only after every field is built, so unload releases nothing that is half-built.
        this.lazyLoaded = true;
    }

    @Override
    public void unload() {
        if(!lazyLoaded) {
            return;
        }

        this.tempCachedBlockPlacePacket.release();
        this.tempCachedBlockRemovePacket.release();
        this.cachedSynchronizePlayerPosition.release();
        this.cachedFallDataForJavaList.release();
        this.cachedFallDataForGeyserList.release();
        this.lazyLoaded = false;
    }

    /**
     * Wraps a single block update as a cached packet for the FILTER protocol state; the caller
     * must release it.
     */
    public static ByteBufPacket createSingleBlock(ProtocolPosition position, ProtocolBlockType type) {
        return CachedPacket.create(new BlockUpdatePacket(position, type), Protocol.FILTER);
    }

}
