/*
 * Builds the combined network line by adding the cached upstream and downstream figures for
 * packets and bytes. It then appends the live connections-per-second rate, the total of open
 * connections across both directions, and the viewer's ping. Packet and connection counts use a
 * US-locale NumberFormat for comma grouping, and byte totals go through bytesIntoHumanReadable.
 */
package net.caltano.nullcordx.statistics.type;

import java.text.NumberFormat;
import java.util.Locale;

import net.md_5.bungee.api.chat.TextComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.StatisticsManager;
import net.caltano.nullcordx.statistics.PlayerLiveStatsData;
import net.caltano.nullcordx.statistics.PlayerStatisticsUpdaterManager;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;

public class NetworkStatsType implements StatsType {

    @Override
    public TextComponent createStats(NullCordXImpl nullCordX, PlayerStatisticsUpdaterManager statisticsUpdater, PlayerLiveStatsData player) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        StatisticsManager statisticsManager = statisticsUpdater.getStatisticsManager();

        // Each total adds the two direction snapshots; for example, 200 packets read upstream and
        // 300 read downstream print as 500.
        long readPackets = statisticsUpdater.getCachedUpstreamNetwork().getCachedReadPackets() + statisticsUpdater.getCachedDownstreamNetwork().getCachedReadPackets();
        String readPacketsString = nf.format(readPackets);

        long readBytes = statisticsUpdater.getCachedUpstreamNetwork().getCachedReadBytes() + statisticsUpdater.getCachedDownstreamNetwork().getCachedReadBytes();
        // The byte sum is formatted only after adding, so the readable unit is chosen from the
        // combined size.
        String readBytesString = StatisticsManagerImpl.bytesIntoHumanReadable(readBytes);

        long writePackets = statisticsUpdater.getCachedUpstreamNetwork().getCachedWritePackets() + statisticsUpdater.getCachedDownstreamNetwork().getCachedWritePackets();;
        String writePacketsString = nf.format(writePackets);

        long writeBytes = statisticsUpdater.getCachedUpstreamNetwork().getCachedWriteBytes() + statisticsUpdater.getCachedDownstreamNetwork().getCachedWriteBytes();
        String writeBytesString = StatisticsManagerImpl.bytesIntoHumanReadable(writeBytes);

        // Open connections are summed across both directions here, whereas the single-direction
        // lines report only their own side.
        long oc =  statisticsManager.getOpenedUpstreamConnections() + statisticsManager.getOpenedDownstreamConnections();

        // Ping comes straight from the player at build time rather than from the cache.
        int ping = player.getPlayer().getPing();

        return new TextComponent(
                "§9§lNull§b§lCord§f§lX §7» §fPINS: §b"
                        + readPacketsString
                        + " §8- §fPOUTS: §b"
                        + writePacketsString
                        + " §8- §fBINS: §b"
                        + readBytesString
                        + " §8- §fBOUTS: §b"
                        + writeBytesString
                        + " §8- §fCPS: §b"
                        + nf.format(statisticsManager.getConnectionsPerSecond())
                        + " §8- §fOC: §b"
                        + nf.format(oc)
                        + " §8- §fPING: §b" + ping + "§fms"
        );
    }
}
