/*
 * Periodically rebuilds live statistics text and pushes it to every registered player on a single
 * named background thread. After load(), a task runs every 100 ms: it refreshes the cached CPU
 * readings, rebuilds one text per statistics type, and sends each player the text for the type
 * they chose. Players are tracked by lower-cased name in a concurrent map, so add, get and remove
 * calls from other threads can run alongside the task. unload() stops the timer so that load() can
 * start it again.
 */
package net.caltano.nullcordx.statistics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

public class PlayerStatisticsUpdater {
    private final NullCordXImpl nullCordX;
    private final StatisticsManagerImpl statisticsManager;
    private ScheduledExecutorService updateStatsTimer;
    private final ConcurrentMap<String, PlayerLiveStatsData> players = new ConcurrentHashMap<>();
    /**
     * Filled with one entry per type in load(); the timer task only replaces each entry's text and
     * never adds keys, so a lookup by a player's type finds an entry.
     */
    private final Map<LiveStatsType, CachedStatisticsText> cachedStatistics = new HashMap<>();
    private String cachedProcessCpuLoad = StatisticsManagerImpl.getProcessorUsage(false);
    private String cachedSystemCpuLoad = StatisticsManagerImpl.getProcessorUsage(true);
    /**
     * Starts at 0 so the first updateCpuCache call always resamples.
     */
    private long lastCpuUpdateTime = 0L;

    public void load() {
        // A second load() while running returns early rather than scheduling a second task.
        if (updateStatsTimer != null) return;
        for (LiveStatsType type : LiveStatsType.values()) {
            cachedStatistics.put(type, new CachedStatisticsText(type, new TextComponent("")));
        }
        updateStatsTimer = Executors.newScheduledThreadPool(1, (new ThreadFactoryBuilder()).setNameFormat("NullCordX-PlayerStatisticsUpdater-%d").build());
        updateStatsTimer.scheduleAtFixedRate(new SafeScheduledTask() {
            @Override
            public void doTask() {
                // With nobody watching, the task skips CPU sampling and text building entirely.
                if (players.isEmpty()) return;
                updateCpuCache();
                // Each type's text is built once per tick and shared by all players of that type,
                // instead of being built once per player.
                for (CachedStatisticsText cs : cachedStatistics.values()) {
                    cs.setCachedText(cs.getType().createStats(nullCordX, PlayerStatisticsUpdater.this));
                }
                for (PlayerLiveStatsData player : players.values()) {
                    // A player who has disconnected still receives this tick's text before being
                    // removed below; removing while iterating is allowed by ConcurrentHashMap.
                    player.sendMessage(cachedStatistics.get(player.getType()).getCachedText());
                    if (!player.isConnected()) {
                        removePlayer(player.getName());
                    }
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    public void unload() {
        if (updateStatsTimer == null) return;
        try {
            updateStatsTimer.shutdown();
            // Waits at most 5 seconds for a running tick to finish; the field is cleared even if
            // interrupted, so load() can restart.
            updateStatsTimer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updateStatsTimer = null;
    }

    private void updateCpuCache() {
        // Limits CPU sampling to every 250 ms while ticks come every 100 ms: sampled at 0, ticks
        // at 100 and 200 reuse the values, and the tick at 300 resamples.
        if (System.currentTimeMillis() - lastCpuUpdateTime >= 250) {
            lastCpuUpdateTime = System.currentTimeMillis();
            cachedProcessCpuLoad = StatisticsManagerImpl.getProcessorUsage(false);
            cachedSystemCpuLoad = StatisticsManagerImpl.getProcessorUsage(true);
        }
    }

    public PlayerLiveStatsData addPlayer(ProxiedPlayer player) {
        String name = player.getName().toLowerCase();
        PlayerLiveStatsData value = new PlayerLiveStatsData(name, player);
        // Keyed by lower-cased name, so "Steve" is later found by getPlayer("STEVE"); adding the
        // same name again replaces the earlier entry.
        this.players.put(name, value);
        return value;
    }

    public PlayerLiveStatsData getPlayer(String player) {
        return this.players.get(player.toLowerCase());
    }

    public PlayerLiveStatsData removePlayer(String player) {
        return this.players.remove(player.toLowerCase());
    }

    public PlayerStatisticsUpdater(NullCordXImpl nullCordX, StatisticsManagerImpl statisticsManager) {
        this.nullCordX = nullCordX;
        this.statisticsManager = statisticsManager;
    }

    public StatisticsManagerImpl getStatisticsManager() {
        return statisticsManager;
    }

    public String getCachedProcessCpuLoad() {
        return cachedProcessCpuLoad;
    }

    public String getCachedSystemCpuLoad() {
        return cachedSystemCpuLoad;
    }
}
