/*
 * Lists the live statistics views and forwards createStats to the StatsType bound to each
 * constant, which builds the BaseComponent. Each constant holds one instance, created when the
 * enum initializes and shared by every caller.
 */
package net.caltano.nullcordx.statistics;

import net.md_5.bungee.api.chat.BaseComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.statistics.type.CpuStatsType;
import net.caltano.nullcordx.statistics.type.DefaultStatsType;
import net.caltano.nullcordx.statistics.type.DownstreamNetworkStatsType;
import net.caltano.nullcordx.statistics.type.NetworkStatsType;
import net.caltano.nullcordx.statistics.type.StatsType;
import net.caltano.nullcordx.statistics.type.UpstreamNetworkStatsType;

public enum LiveStatsType implements StatsType {

    /**
     * Constant order fixes ordinal() and the order of values(), so reordering changes both.
     */
    DEFAULT(new DefaultStatsType()),
    CPU(new CpuStatsType()),
    NETWORK(new NetworkStatsType()),
    UPSTREAM_NETWORK(new UpstreamNetworkStatsType()),
    DOWNSTREAM_NETWORK(new DownstreamNetworkStatsType());

    private final StatsType statsType;

    @Override
    public BaseComponent createStats(NullCordXImpl nullCordX, PlayerStatisticsUpdaterManager statisticsUpdater, PlayerLiveStatsData player) {
        return this.statsType.createStats(nullCordX, statisticsUpdater, player);
    }

    LiveStatsType(StatsType statsType) {
        this.statsType = statsType;
    }
}
