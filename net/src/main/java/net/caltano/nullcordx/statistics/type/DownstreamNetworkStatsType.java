/*
 * Builds a status line that covers only downstream traffic: packets in and out, bytes in and out,
 * and open downstream connections. All traffic figures come from the updater's cached downstream
 * snapshot, while the connection count is read from the statistics manager.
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

public class DownstreamNetworkStatsType implements StatsType {

    @Override
    public TextComponent createStats(NullCordXImpl nullCordX, PlayerStatisticsUpdaterManager statisticsUpdater, PlayerLiveStatsData player) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        StatisticsManager statisticsManager = statisticsUpdater.getStatisticsManager();

        long readPackets = statisticsUpdater.getCachedDownstreamNetwork().getCachedReadPackets();
        String readPacketsString = nf.format(readPackets);

        // Bytes go through the shared helper rather than nf, so sizes show in readable units while
        // packet counts stay plain grouped numbers.
        long readBytes = statisticsUpdater.getCachedDownstreamNetwork().getCachedReadBytes();
        String readBytesString = StatisticsManagerImpl.bytesIntoHumanReadable(readBytes);

        long writePackets = statisticsUpdater.getCachedDownstreamNetwork().getCachedWritePackets();
        String writePacketsString = nf.format(writePackets);

        long writeBytes = statisticsUpdater.getCachedDownstreamNetwork().getCachedWriteBytes();
        String writeBytesString = StatisticsManagerImpl.bytesIntoHumanReadable(writeBytes);

        // This line has no ping or connections-per-second field. The open-connection count is
        // joined raw, without nf, so large values print without grouping separators.
        return new TextComponent(
                "§9§lNull§b§lCord§f§lX §7» §fPINS: §b"
                        + readPacketsString
                        + " §8- §fPOUTS: §b"
                        + writePacketsString
                        + " §8- §fBINS: §b"
                        + readBytesString
                        + " §8- §fBOUTS: §b"
                        + writeBytesString
                        + " §8- §fOC: §b"
                        + statisticsManager.getOpenedDownstreamConnections()
        );
    }
}
