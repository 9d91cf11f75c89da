/*
 * The root node of the player command tree; it turns live statistics on or off for the sender.
 * With no arguments, it checks the statistics updater manager by sender name. An existing entry is
 * removed and a stopped message is sent; otherwise the player is added and a started message is
 * sent. Any argument shows help instead.
 */
package net.caltano.nullcordx.commands.proxy.player;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.statistics.PlayerLiveStatsData;
import net.caltano.nullcordx.statistics.PlayerStatisticsUpdaterManager;

public class PlayerMainCommand extends CommandNodeBungee {
    public PlayerMainCommand() {
        // The null parent, the name root and the base permission nullcordx.player; the subcommand
        // permission strings begin with this prefix.
        super(null, "root", "nullcordx.player");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.PLAYER_MAIN_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        PlayerStatisticsUpdaterManager playerStatisticsUpdaterManager = BungeeCord.getInstance().getNullCordX().getPlayerStatisticsUpdaterManager();
        PlayerLiveStatsData tmp = playerStatisticsUpdaterManager.getPlayer(sender.getName());
        if (tmp != null) {
            playerStatisticsUpdaterManager.removePlayer(sender.getName());
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.LIVE_STATS_STOPPED);
            return;
        }
        // The cast requires a player sender, as in PlayerLiveStatsCommand. Two runs in a row start
        // tracking and then stop it.
        playerStatisticsUpdaterManager.addPlayer((ProxiedPlayer) sender);
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.LIVE_STATS_STARTED);
    }
}
