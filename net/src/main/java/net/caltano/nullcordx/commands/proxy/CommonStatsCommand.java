/*
 * Implements the stats subcommand, which prints a live snapshot of proxy protection and traffic
 * counters between separator lines. Each call reads fresh values from the running instance's
 * statistics manager and user manager and from the static antibot, MOTD and config settings.
 * Numbers are formatted with US grouping, and byte amounts go through a human-readable helper. The
 * caller chooses the root and permission, so the same node class can sit in different command
 * trees under different permissions. Upstream and downstream traffic share one helper that prints
 * rates first and totals second.
 */
package net.caltano.nullcordx.commands.proxy;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.utils.TimeUtil;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.statistics.NetworkStatisticsImpl;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;

public class CommonStatsCommand extends CommandNodeBungee {

    public CommonStatsCommand(CommandNodeBungee root, String permission) {
        // Answers to stats, stat or info.
        super(root, "stats", Arrays.asList("stat", "info"), permission);
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.COMMON_STATS_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Any extra argument counts as misuse and is answered with this node's own help instead of
        // the statistics.
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        sendStatistics(sender);
    }

    public void sendStatistics(CommandSender sender) {
        // Fetched once and reused for every counter below, so all lines read from the same
        // instance.
        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();

        // The US locale makes grouping use commas whatever the server locale is, so 1234567 shows
        // as 1,234,567.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        // BungeeCord.UPTIME is used as a start timestamp in milliseconds and formatted in the
        // JVM's default time zone.
        String uptimeDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(BungeeCord.UPTIME));
        sender.sendMessage(SEP);
        // Elapsed time is cut to whole seconds by integer division before formatting; a difference
        // of 90500 ms becomes 90.
        sender.sendMessage(
                getMessagesSettings(sender).MESSAGES.NULLCORDX.PROXY_UPTIME
                        .replace("uptime_data", uptimeDate)
                        .replace("uptime_time", TimeUtil.formatTime((System.currentTimeMillis() - BungeeCord.UPTIME) / 1000, getMessagesSettings(sender))));
        sender.sendMessage(" ");
        // Booleans are concatenated into text, so the mode placeholder becomes true or false.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.UNDER_BOT_ATTACK.replace("mode", nullCordX.isUnderBotAttack() + ""));
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.UNDER_PING_ATTACK.replace("mode", nullCordX.isUnderPingAttack() + ""));
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.UNDER_SPAM_ATTACK.replace("mode", nullCordX.isUnderSpamAttack() + ""));
        sender.sendMessage(" ");
        // Each attack counter line shows three values: the current count, the configured detection
        // threshold and the highest count recorded.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.BOT_COUNTER
                .replace("count", nf.format(nullCordX.getStatisticsManager().getBotCounter()))
                .replace("threshold", nf.format(AntibotSettings.IMP.ANTIBOT.BOT_ATTACK_DETECTION.BOT_THRESHOLD))
                .replace("max", nf.format(nullCordX.getStatisticsManager().getBotCounterEver()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.PING_COUNTER
                .replace("count", nf.format(nullCordX.getStatisticsManager().getPingCounter()))
                .replace("threshold", nf.format(MotdSettings.IMP.MOTD.PING_ATTACK_DETECTION.PING_THRESHOLD))
                .replace("max", nf.format(nullCordX.getStatisticsManager().getPingCounterEver()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.SPAM_COUNTER
                .replace("count", nf.format(nullCordX.getStatisticsManager().getSpamCounter()))
                .replace("threshold", nf.format(ConfigSettings.IMP.PROTECTION.SPAM_ATTACK_DETECTION.SPAM_THRESHOLD))
                .replace("max", nf.format(nullCordX.getStatisticsManager().getSpamCounterEver()))
        );
        sender.sendMessage(" ");
        // Counts the users in the checking state right now, as the size of the collection at the
        // time of the call.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.ONLINE_ON_CHECKING
                .replace("count", nf.format(nullCordX.getUserManager().getAllCheckingUsers().size()))
        );
        // Per-second lines pair the current rate with the highest rate recorded so far.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONNECTION_PER_SECOND
                .replace("count", nf.format(nullCordX.getStatisticsManager().getConnectionsPerSecond()))
                .replace("max", nf.format(nullCordX.getStatisticsManager().getConnectionsPerSecondEver()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.PING_PER_SECOND
                .replace("count", nf.format(nullCordX.getStatisticsManager().getPingsPerSecond()))
                .replace("max", nf.format(nullCordX.getStatisticsManager().getPingsPerSecondEver()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.BLOCKED_PER_SECOND
                .replace("count", nf.format(nullCordX.getStatisticsManager().getBlockedConnectionsPerSecond()))
                .replace("max", nf.format(nullCordX.getStatisticsManager().getBlockedConnectionsPerSecondEver()))
        );
        // Totals are single cumulative values with no peak to compare.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_CONNECTIONS
                .replace("count", nf.format(nullCordX.getStatisticsManager().getTotalConnections()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_BLOCKED
                .replace("count", nf.format(nullCordX.getStatisticsManager().getTotalBlocked()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.UPSTREAM_OPENED_CONNECTIONS
                .replace("count", nf.format(nullCordX.getStatisticsManager().getOpenedUpstreamConnections()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.DOWNSTREAM_OPENED_CONNECTIONS
                .replace("count", nf.format(nullCordX.getStatisticsManager().getOpenedDownstreamConnections()))
        );
        sender.sendMessage(" ");
        // Heading line, then the shared block for that direction; downstream follows the same
        // layout below.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.UPSTREAM_NETWORK);
        sendNetworkStatistics(sender, nf, nullCordX.getStatisticsManager().getUpstreamNetworkStatistics());
        sender.sendMessage(" ");
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.DOWNSTREAM_NETWORK);
        sendNetworkStatistics(sender, nf, nullCordX.getStatisticsManager().getDownstreamNetworkStatistics());
        sender.sendMessage(SEP);
    }

    /**
     * Prints four rate lines, a blank line, then four total lines. Packet counts go through nf,
     * while byte counts use bytesIntoHumanReadable instead, so byte lines do not get the US
     * grouping.
     */
    private void sendNetworkStatistics(
            CommandSender sender, NumberFormat nf,
            NetworkStatisticsImpl networkStatistics) {
        // Channel reads are shown as input and channel writes as output.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.INPUT_PACKETS_PER_SECOND
                .replace("count", nf.format(networkStatistics.getChannelReadPacketsPerSecond()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.INPUT_BYTES_PER_SECOND
                .replace("count", StatisticsManagerImpl.bytesIntoHumanReadable(
                        networkStatistics.getChannelReadBytesPerSecond())
                )
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.OUTPUT_PACKETS_PER_SECOND
                .replace("count", nf.format(networkStatistics.getChannelWritePacketsPerSecond()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.OUTPUT_BYTES_PER_SECOND
                .replace("count", StatisticsManagerImpl.bytesIntoHumanReadable(
                        networkStatistics.getChannelWriteBytesPerSecond())
                )
        );
        sender.sendMessage(" ");
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_INPUT_PACKETS
                .replace("count", nf.format(networkStatistics.getTotalChannelReadPackets()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_INPUT_BYTES
                .replace("count", StatisticsManagerImpl.bytesIntoHumanReadable(
                        networkStatistics.getTotalChannelReadBytes())
                )
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_OUTPUT_PACKETS
                .replace("count", nf.format(networkStatistics.getTotalChannelWritePackets()))
        );
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TOTAL_OUTPUT_BYTES
                .replace("count", StatisticsManagerImpl.bytesIntoHumanReadable(
                        networkStatistics.getTotalChannelWriteBytes())
                )
        );
    }

}
