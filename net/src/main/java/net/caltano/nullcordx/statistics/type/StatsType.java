/*
 * Declares the one method that each stats line implements. It turns the proxy, the statistics
 * updater and a viewer's live-stats record into a single chat component, so a lambda can also
 * supply a line.
 */
package net.caltano.nullcordx.statistics.type;

import net.md_5.bungee.api.chat.BaseComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.statistics.PlayerLiveStatsData;
import net.caltano.nullcordx.statistics.PlayerStatisticsUpdaterManager;

@FunctionalInterface
public interface StatsType {
    BaseComponent createStats(NullCordXImpl nullCordX, PlayerStatisticsUpdaterManager statisticsUpdater, PlayerLiveStatsData player);
}
