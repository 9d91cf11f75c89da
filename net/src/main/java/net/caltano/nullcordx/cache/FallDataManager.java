/*
 * Precomputes, per client protocol version, where a falling player lands on a temporary platform,
 * along with the packets that place and remove that platform. createCachedPerVersionFallData is
 * the entry point: for each FallDataBlocks group it filters the block types, runs one task per
 * platform height on the given ForkJoinPool, and maps every version of the group to the combined
 * list. calculateHitTick simulates the fall tick by tick, using the same speed curve that fills
 * the static table read through getCachedTickSpeed. Without platforms, every version gets one AIR
 * entry and no packets.
 */
package net.caltano.nullcordx.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import lombok.Data;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolBlockType;
import net.caltano.nullcordx.protocol.ProtocolPosition;
import net.caltano.nullcordx.protocol.packets.MultiBlockUpdatePacket;

public final class FallDataManager {


  /**
   * Speeds for ticks 0 to 1023, floored to two decimals. For example, tick 1 gives 3.92 * 0.02 =
   * 0.0784, stored as 0.07, and tick 0 gives 0.
   */
  private static final double[] CACHED_TICK_SPEED;
  public static final int MAX_TICK = 1024;
  public static final int TICK_START = 1;

  static {
    double[] tickSpeed = new double[1024];
    for (int i = 0; i < 1024; i++) {
      tickSpeed[i] = normalizeSpeedDouble(calculateSpeedByTick(i));
    }
    CACHED_TICK_SPEED = tickSpeed;
  }

  public static CachedPerVersionFallData createCachedPerVersionFallData(
      ForkJoinPool executor, int spawnHeight, int minHeight, int maxHeight,
      boolean platform, boolean limited, Set<ProtocolBlockType> enabledBlocks) {
    // A null or empty set falls back to AIR only; when an empty set is passed in, the add below
    // changes that set itself.
    if (enabledBlocks == null) {
      enabledBlocks = new HashSet<>();
    }
    if (enabledBlocks.isEmpty()) {
      enabledBlocks.add(ProtocolBlockType.AIR);
    }
    Int2ObjectMap<List<CachedFallData>> data = new Int2ObjectOpenHashMap<>();

    if (platform) {
      var calculatedData = new EnumMap<FallDataBlocks, CalculatedData>(FallDataBlocks.class);

      for (var fallDataBlocks : FallDataBlocks.values()) {
        // When limited, block types lower than half a block are dropped.
        var types = limited ? getStandardHeightBlocks(fallDataBlocks.getBlocks())
            : fallDataBlocks.getBlocks();
        var versions = fallDataBlocks.calculateVersions(ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED);
        List<CachedFallData> groupFallData = new ArrayList<>();
        for (var type : types) {
          if (!enabledBlocks.contains(type)) {
            continue;
          }
          var cachedFallDataList =
              createCachedFallData(executor, spawnHeight, minHeight, maxHeight,
                  type, versions);
          groupFallData.addAll(cachedFallDataList);
        }
        calculatedData.put(
            fallDataBlocks,
            new CalculatedData(fallDataBlocks, versions, groupFallData)
        );
      }

      // A version listed by more than one group ends up with the list of the group that comes last
      // in enum order, because later puts overwrite earlier ones.
      for (var calculated : calculatedData.values()) {
        for (var v : calculated.getVersions()) {
          data.put(
             (int) v,
             calculated.getCachedFallData()
          );
        }
      }

    } else {
      for (int version : ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED) {
        List<CachedFallData> fallData = new ArrayList<>();
        // Without platforms, each version gets a single AIR entry whose tick and height fields
        // hold Integer.MAX_VALUE and whose packets are null.
        fallData.add(new CachedFallData(ProtocolBlockType.AIR, spawnHeight, Integer.MAX_VALUE,
            Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, null, null)
        );
        data.put(version, fallData);
      }
    }


    return new CachedPerVersionFallData(data);
  }

  public static double normalizeSpeedDouble(double d) {
    return Math.floor(d * 100) / 100;
  }

  /**
   * Returns the first tick at which the player, falling from height, reaches the platform top at
   * platformY + blockOffset, or -1 if that takes MAX_TICK ticks or more. Example: height 100,
   * platformY 99 and offset 1 give a target of 100; tick 1 moves the player to 99.92, so 1 is
   * returned.
   */
  private static int calculateHitTick(int height, int platformY, double blockOffset) {
    double y = height;
    for (int i = 1; i < MAX_TICK; i++) {
      double currentSpeed = calculateSpeedByTick(i);
      double nextY = y - currentSpeed;
      if (nextY <= platformY + blockOffset) {
        return i;
      }
      y = nextY;
    }
    return -1;
  }

  // Falling speed after the given number of ticks (gravity with 0.98 drag per tick)
  private static double calculateSpeedByTick(int ticks) {
    return -(((Math.pow(0.98, ticks) - 1) * 3.92));
  }

  /**
   * Builds a 16 by 16 layer of one block type at height y, cached for the given versions.
   */
  private static ByteBufPacket createMultiBlocks(int y, ProtocolBlockType block,
      List<Integer> versions) {
    int platformSize = 16;
    Map<ProtocolPosition, ProtocolBlockType> createsBlocks = new HashMap<>();
    for (int x = 0; x < platformSize; x++) {
      for (int z = 0; z < platformSize; z++) {
        createsBlocks.put(new ProtocolPosition(x, y, z), block);
      }
    }

    var location = AntibotSettings.IMP.ANTIBOT.DIMENSION.LOCATION;

    // The cast binds before the shift, so block X 40.5 becomes 40 and then chunk 2, and -20
    // becomes chunk -2 because the shift rounds down.
    int chunkXOffset = (int) location.X >> 4;
    int chunkZOffset = (int) location.Z >> 4;

    return CachedPacket.create(
        new MultiBlockUpdatePacket(chunkXOffset, chunkZOffset, createsBlocks), Protocol.FILTER,
        versions
    );
  }

  private static List<CachedFallData> createCachedFallData(ForkJoinPool executor,
      int spawnHeight, int minHeight, int maxHeight,
      ProtocolBlockType block, List<Integer> versions) {
    List<Callable<CachedFallData>> tasks = new ArrayList<>();
    // Heights are clamped so the platform is never above spawn and min never exceeds max. For
    // example, spawn 100, min 50 and max 120 give 51 heights, from 50 to 100.
    if (maxHeight > spawnHeight) {
      maxHeight = spawnHeight;
    }
    if (minHeight > maxHeight) {
      minHeight = maxHeight;
    }
    for (int i = minHeight; i <= maxHeight; i++) {
      var finalI = i;
      tasks.add(
          () -> {
            int hitTick = calculateHitTick(spawnHeight, finalI, block.getHeight());
            // Integer division, so a hit tick of -1 gives 0.
            int hitTickHalf = hitTick / 2;

            // Carries both the packet that builds the platform and an AIR packet at the same
            // height that clears it.
            return new CachedFallData(block, spawnHeight, hitTick, hitTickHalf, finalI,
                block.getHeight(),
                createMultiBlocks(finalI, block, versions),
                createMultiBlocks(finalI, ProtocolBlockType.AIR, versions)
            );
          }
      );
    }
    try {
      // invokeAll returns once every task is done, and the futures keep task order, so the list
      // runs from the lowest height up. Any task failure is rethrown wrapped in a
      // RuntimeException.
      Collection<Future<CachedFallData>> future = executor.invokeAll(tasks);
      List<CachedFallData> fallData = new ArrayList<>();
      for (var data : future) {
        fallData.add(data.get());
      }
      return fallData;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static double getCachedTickSpeed(int tick) {
    // tick must lie in 0 to 1023, otherwise the array access throws.
    return CACHED_TICK_SPEED[tick];
  }

  private static List<ProtocolBlockType> getStandardHeightBlocks(
      Collection<ProtocolBlockType> protocolBlockTypes) {
    List<ProtocolBlockType> blocks = new ArrayList<>();
    for (var type : protocolBlockTypes) {
      if (type.getHeight() < 0.5D) {
        continue;
      }
      blocks.add(type);
    }
    return blocks;
  }

  private FallDataManager() {
    // Throwing here also blocks creation through reflection.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Pairs a block group with its versions and with the fall data built for all of its enabled
   * types.
   */
  @Data
  private static final class CalculatedData {

    private final FallDataBlocks fallDataBlocks;
    private final List<Integer> versions;
    private final List<CachedFallData> cachedFallData;

    public CalculatedData(FallDataBlocks fallDataBlocks, List<Integer> versions,
        List<CachedFallData> cachedFallData) {
      this.fallDataBlocks = fallDataBlocks;
      this.versions = versions;
      this.cachedFallData = cachedFallData;
    }
  }
}
