/*
 * Builds the general status line from three attack flags, cached process CPU load, checking users
 * over the bot counter, per-second rates, open connections, combined traffic and the viewer's
 * ping. Traffic and CPU come from the updater's cached snapshots, while rates and connection
 * counts are read live from the statistics manager, so one line can mix values taken at different
 * moments.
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

public class DefaultStatsType implements StatsType {

    @Override
    public TextComponent createStats(NullCordXImpl nullCordX, PlayerStatisticsUpdaterManager statisticsUpdater, PlayerLiveStatsData player) {
        StatisticsManager statisticsManager = statisticsUpdater.getStatisticsManager();

        // Upstream and downstream totals are added so INS and OUTS cover traffic in both
        // directions; for example, 1,000 read bytes upstream plus 500 downstream gives 1,500,
        // which is passed to bytesIntoHumanReadable.
        long readBytes = statisticsUpdater.getCachedUpstreamNetwork().getCachedReadBytes() + statisticsUpdater.getCachedDownstreamNetwork().getCachedReadBytes();
        long writeBytes = statisticsUpdater.getCachedUpstreamNetwork().getCachedWriteBytes() + statisticsUpdater.getCachedDownstreamNetwork().getCachedWriteBytes();
        // A US-locale formatter is made on each call so that counts get comma grouping whatever
        // the server's default locale is; for example, 12345 prints as 12,345.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);

        // Opened connections from both sides are summed into one OC figure.
        long oc =  statisticsManager.getOpenedUpstreamConnections() + statisticsManager.getOpenedDownstreamConnections();

        // Ping is read from the live player object rather than the cache, so it is current when
        // the line is built.
        int ping = player.getPlayer().getPing();

        return new TextComponent(
                "§9§lNull§b§lCord§f§lX §7» §fBA: " + colorizeBoolean(nullCordX.isUnderBotAttack()) +
                        " §8- §fPA: " + colorizeBoolean(nullCordX.isUnderPingAttack()) +
                        " §8- §fSA: " + colorizeBoolean(nullCordX.isUnderSpamAttack()) +
                        " §8- §fCPU: §b" + statisticsUpdater.getCachedProcessCpuLoad() +
                        " §8- §fVFY: §b" + nf.format(nullCordX.getUserManager().getAllCheckingUsers().size()) + "§8/§b" + nf.format(nullCordX.getStatisticsManager().getBotCounter()) +
                        " §8- §fBPS: §b" + nf.format(statisticsManager.getBlockedConnectionsPerSecond()) +
                        " §8- §fPPS: §b" + nf.format(statisticsManager.getPingsPerSecond()) +
                        " §8- §fCPS: §b" + nf.format(statisticsManager.getConnectionsPerSecond()) +
                        " §8- §fOC: §b" + nf.format(oc) +
                        " §8- §fINS: §b" + StatisticsManagerImpl.bytesIntoHumanReadable(readBytes) +
                        " §8- §fOUTS: §b" + StatisticsManagerImpl.bytesIntoHumanReadable(writeBytes) +
                        " §8- §fPING: §b" + ping + "§fms");
    }

    /**
     * Turns each attack flag into a green Yes or a red No.
     */
    private static String colorizeBoolean(boolean value) {
        return value ? "§aYes" : "§cNo";
    }
}
