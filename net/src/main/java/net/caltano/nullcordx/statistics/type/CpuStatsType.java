/*
 * Builds a one-line chat component of processor load and heap and direct memory figures. Every
 * value is read from what the statistics updater has already cached, so the line is only as fresh
 * as the updater's last refresh. The proxy and player arguments go unused.
 */
package net.caltano.nullcordx.statistics.type;

import net.md_5.bungee.api.chat.TextComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.statistics.PlayerLiveStatsData;
import net.caltano.nullcordx.statistics.PlayerStatisticsUpdaterManager;

public class CpuStatsType implements StatsType {

    @Override
    public TextComponent createStats(NullCordXImpl nullCordX, PlayerStatisticsUpdaterManager statisticsUpdater, PlayerLiveStatsData player) {
        // Values are joined as they are with § colour codes between them, so any rounding or unit
        // conversion comes from the cached getters; only the heap and direct groups get an MB
        // suffix.
        return new TextComponent(
                "§9§lNull§b§lCord§f§lX §7» §fPCPU: §f" + statisticsUpdater.getCachedProcessCpuLoad() +
                        " §8- §fSCPU: §f" + statisticsUpdater.getCachedSystemCpuLoad() +
                        " §8- §fHeap: §bM: " + statisticsUpdater.getCachedHeapMaxMemory() +
                        "§f/§bT: " + statisticsUpdater.getCachedHeapTotalMemory() +
                        "§f/§bF: " + statisticsUpdater.getCachedHeapFreeMemory() +
                        "§f/§bU: " + statisticsUpdater.getCachedHeapUsedMemory() + " §fMB" +
                        " §8- §fDirect: §bU: " + statisticsUpdater.getCachedDirectUsedMemory() + " §fMB");
    }
}
