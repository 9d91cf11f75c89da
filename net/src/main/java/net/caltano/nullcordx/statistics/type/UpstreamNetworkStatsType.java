/*
 * Builds a status line for upstream traffic only: cached packet and byte counts in each direction,
 * the live connections-per-second rate, open upstream connections and the viewer's ping. Packet
 * counts use a US-locale NumberFormat for comma grouping, and byte counts go through
 * bytesIntoHumanReadable.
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

public class UpstreamNetworkStatsType implements StatsType {

    @Override
    public TextComponent createStats(NullCordXImpl nullCordX, PlayerStatisticsUpdaterManager statisticsUpdater, PlayerLiveStatsData player) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        StatisticsManager statisticsManager = statisticsUpdater.getStatisticsManager();

        long readPackets = statisticsUpdater.getCachedUpstreamNetwork().getCachedReadPackets();
        String readPacketsString = nf.format(readPackets);

        // Bytes use the shared helper so sizes show in readable units, while packet counts stay
        // plain grouped numbers.
        long readBytes = statisticsUpdater.getCachedUpstreamNetwork().getCachedReadBytes();
        String readBytesString = StatisticsManagerImpl.bytesIntoHumanReadable(readBytes);

        long writePackets = statisticsUpdater.getCachedUpstreamNetwork().getCachedWritePackets();
        String writePacketsString = nf.format(writePackets);

        long writeBytes = statisticsUpdater.getCachedUpstreamNetwork().getCachedWriteBytes();
        String writeBytesString = StatisticsManagerImpl.bytesIntoHumanReadable(writeBytes);

        // Ping is read live from the player object when the line is built, not from the cache.
        int ping = player.getPlayer().getPing();

        // CPS is the same getConnectionsPerSecond value that the combined line shows, not an
        // upstream-only figure. The OC count is joined raw, without nf, so it prints without digit
        // grouping.
        return new TextComponent(
                "§9§lNull§b§lCord§f§lX §7» §fPINS: §b" +
                        readPacketsString +
                        " §8- §fPOUTS: §b" +
                        writePacketsString +
                        " §8- §fBINS: §b" +
                        readBytesString +
                        " §8- §fBOUTS: §b" +
                        writeBytesString +
                        " §8- §fCPS: §b" +
                        nf.format(statisticsManager.getConnectionsPerSecond()) +
                        " §8- §fOC: §b" +
                        statisticsManager.getOpenedUpstreamConnections() +
                        " §8- §fPING: §b" + ping + "§fms");
    }
}
