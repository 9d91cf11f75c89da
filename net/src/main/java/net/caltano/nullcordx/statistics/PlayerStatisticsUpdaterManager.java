/*
 * Pushes live statistics to registered players every 100 ms on its own single-thread scheduler,
 * and keeps CPU, heap, buffer-pool and network figures in cached fields that are refreshed at most
 * once every 250 ms. Players sit in a concurrent map keyed by lower-cased name, so addPlayer,
 * getPlayer and removePlayer match names regardless of case. On each tick with at least one
 * player, the cache is refreshed if stale. Then each player's LiveStatsType builds a component
 * from this manager's cached getters, the component is sent, and players found disconnected are
 * removed. onLoad creates the scheduler that onUnload later shuts down.
 */
package net.caltano.nullcordx.statistics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class PlayerStatisticsUpdaterManager extends ManagerComponent {
    private final StatisticsManagerImpl statisticsManager;
    /**
     * Keyed by lower-cased name. The timer thread iterates and removes entries while other callers
     * add and look them up; ConcurrentHashMap iteration is weakly consistent, so removing during
     * the loop does not throw.
     */
    private final ConcurrentMap<String, PlayerLiveStatsData> players = new ConcurrentHashMap<>();
    private ScheduledExecutorService updateStatsTimer;
    /**
     * Display-ready strings. The heap and direct figures are whole megabytes and stay empty until
     * the first updateCache refresh.
     */
    private String cachedProcessCpuLoad, cachedSystemCpuLoad, cachedHeapMaxMemory, cachedHeapTotalMemory, cachedHeapFreeMemory, cachedHeapUsedMemory, cachedDirectUsedMemory;
    private CachedNetworkStatistics cachedUpstreamNetwork, cachedDownstreamNetwork;
    /**
     * Millisecond timestamp of the last refresh. Starting at 0 makes the first updateCache call
     * always refresh.
     */
    private long lastCacheUpdateTime = 0;

    @Inject
    public PlayerStatisticsUpdaterManager(NullCordXLogger logger,
                                          NullCordXImpl nullCordX,
                                          StatisticsManagerImpl statisticsManager) {
        super(logger, nullCordX, "PlayerStatisticsUpdater");
        // CPU strings are filled right away so the getters have text before the first tick, while
        // network snapshots start at all zeros.
        this.cachedProcessCpuLoad = StatisticsManagerImpl.getProcessorUsage(false);
        this.cachedSystemCpuLoad = StatisticsManagerImpl.getProcessorUsage(true);
        this.cachedHeapMaxMemory = "";
        this.cachedHeapTotalMemory = "";
        this.cachedHeapFreeMemory = "";
        this.cachedHeapUsedMemory = "";
        this.cachedDirectUsedMemory = "";
        this.cachedUpstreamNetwork = new CachedNetworkStatistics(0, 0, 0, 0);
        this.cachedDownstreamNetwork = new CachedNetworkStatistics(0, 0, 0, 0);
        this.statisticsManager = statisticsManager;
    }

    @Override
    public void onLoad(ForkJoinPool executor) {
        // One thread means runs of doTask never overlap. With a fixed delay, each run starts 100
        // ms after the previous one finished.
        this.updateStatsTimer = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("NullCordX-PlayerStatisticsUpdater-%d").build());
        this.updateStatsTimer.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
            @Override
            public void doTask() {
                // With nobody watching, the tick skips even the cache refresh.
                if (players.isEmpty()) {
                    return;
                }

                // With 100 ms ticks and the 250 ms threshold, the cache refreshes about every
                // third tick: refresh at t, skip at t+100 (100 elapsed) and t+200 (200 elapsed),
                // refresh at t+300.
                updateCache();
                for (PlayerLiveStatsData player : players.values()) {
                    final LiveStatsType statsType = player.getType();
                    final BaseComponent component = statsType.createStats(nullCordX, PlayerStatisticsUpdaterManager.this, player);
                    player.sendMessage(component);
                    // The message is sent before the connection check, so a player who just left
                    // still gets one send attempt in the tick that removes them.
                    if (!player.isConnected()) {
                        removePlayer(player.getName());
                    }
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onUnload() {
        try {
            this.updateStatsTimer.shutdown();
            // Waits up to 5 seconds for a running tick to finish. If interrupted, the error is
            // logged and the field is still cleared.
            this.updateStatsTimer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Error during shutdown update stats timer", e);
        }
        this.updateStatsTimer = null;
    }

    private void updateCache() {
        if (System.currentTimeMillis() - this.lastCacheUpdateTime >= 250) {
            this.lastCacheUpdateTime = System.currentTimeMillis();
            this.cachedProcessCpuLoad = StatisticsManagerImpl.getProcessorUsage(false);
            this.cachedSystemCpuLoad = StatisticsManagerImpl.getProcessorUsage(true);
            // Integer division truncates, e.g. 1,610,612,735 bytes becomes 1535 MB.
            final long maxHeapMem = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
            final long totalHeapMem = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
            final long freeHeapMem = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
            // Derived from the already truncated megabyte values, so it can differ by 1 MB from
            // total minus free computed in bytes.
            final long usedHeapMem = totalHeapMem - freeHeapMem;
            long usedDirectMem = 0L;
            // Adds the memory used by every buffer pool the JVM reports, not just one, then
            // converts the sum to megabytes.
            final List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
            for (BufferPoolMXBean pool : pools) {
                usedDirectMem += pool.getMemoryUsed();
            }
            usedDirectMem = usedDirectMem / 1024L / 1024L;

            this.cachedHeapMaxMemory = String.valueOf(maxHeapMem);
            this.cachedHeapTotalMemory = String.valueOf(totalHeapMem);
            this.cachedHeapFreeMemory = String.valueOf(freeHeapMem);
            this.cachedHeapUsedMemory = String.valueOf(usedHeapMem);
            this.cachedDirectUsedMemory = String.valueOf(usedDirectMem);
            // Copies the per-second values at this moment, so players see network figures up to
            // one refresh interval old.
            this.cachedUpstreamNetwork = createCachedNetworkStatistics(this.statisticsManager.getUpstreamNetworkStatistics());
            this.cachedDownstreamNetwork = createCachedNetworkStatistics(this.statisticsManager.getDownstreamNetworkStatistics());
        }
    }

    /**
     * Adding a name already present, in any case, replaces the old entry; the new entry is
     * returned.
     */
    public PlayerLiveStatsData addPlayer(final ProxiedPlayer player) {
        final String name = player.getName().toLowerCase();
        final PlayerLiveStatsData value = new PlayerLiveStatsData(name, player);
        this.players.put(name, value);
        return value;
    }

    /**
     * Returns null when no entry exists for the lower-cased name.
     */
    public PlayerLiveStatsData getPlayer(final String player) {
        return this.players.get(player.toLowerCase());
    }

    public PlayerLiveStatsData removePlayer(final String player) {
        return this.players.remove(player.toLowerCase());
    }

    private static CachedNetworkStatistics createCachedNetworkStatistics(final NetworkStatisticsImpl networkStatistics) {
        long readPackets = networkStatistics.getChannelReadPacketsPerSecond();
        long readBytes = networkStatistics.getChannelReadBytesPerSecond();
        long writePackets = networkStatistics.getChannelWritePacketsPerSecond();
        long writeBytes = networkStatistics.getChannelWriteBytesPerSecond();

        // Arguments go in the order read bytes, write bytes, read packets, write packets, which
        // differs from the order the values were read above.
        return new CachedNetworkStatistics(readBytes, writeBytes, readPackets, writePackets);
    }

    public StatisticsManagerImpl getStatisticsManager() {
        return this.statisticsManager;
    }

    public String getCachedProcessCpuLoad() {
        return this.cachedProcessCpuLoad;
    }

    public String getCachedSystemCpuLoad() {
        return this.cachedSystemCpuLoad;
    }

    public String getCachedHeapMaxMemory() {
        return this.cachedHeapMaxMemory;
    }

    public String getCachedHeapTotalMemory() {
        return this.cachedHeapTotalMemory;
    }

    public String getCachedHeapFreeMemory() {
        return this.cachedHeapFreeMemory;
    }

    public String getCachedHeapUsedMemory() {
        return this.cachedHeapUsedMemory;
    }

    public String getCachedDirectUsedMemory() {
        return this.cachedDirectUsedMemory;
    }

    public CachedNetworkStatistics getCachedUpstreamNetwork() {
        return this.cachedUpstreamNetwork;
    }

    public CachedNetworkStatistics getCachedDownstreamNetwork() {
        return this.cachedDownstreamNetwork;
    }
}
