/*
 * A player subcommand that switches the sender's live statistics display to one LiveStatsType,
 * with one instance for each type. With no arguments, it looks up the sender's entry by name in
 * the proxy-wide statistics updater manager and creates the entry if it is absent. It then sets
 * the type and confirms in chat. Any argument shows help instead.
 */
package net.caltano.nullcordx.commands.proxy.player;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.statistics.LiveStatsType;
import net.caltano.nullcordx.statistics.PlayerLiveStatsData;
import net.caltano.nullcordx.statistics.PlayerStatisticsUpdaterManager;

public class PlayerLiveStatsCommand extends CommandNodeBungee {
    private final LiveStatsType liveStatsType;

    public PlayerLiveStatsCommand(CommandNodeBungee root, LiveStatsType liveStatsType) {
        // The subcommand name and the permission suffix both come from the enum constant in lower
        // case, so a constant FOO gives the name foo and the permission
        // nullcordx.player.livestats.foo. Locale.ROOT keeps the case mapping the same on every
        // system locale.
        super(root, liveStatsType.name().toLowerCase(Locale.ROOT), "nullcordx.player.livestats." + liveStatsType.name().toLowerCase(Locale.ROOT));
        this.liveStatsType = liveStatsType;
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.PLAYER_LIVE_STATS_DESCRIPTION
                .replace("type", liveStatsType.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        PlayerStatisticsUpdaterManager playerStatisticsUpdaterManager = BungeeCord.getInstance().getNullCordX().getPlayerStatisticsUpdaterManager();
        PlayerLiveStatsData tmp = playerStatisticsUpdaterManager.getPlayer(sender.getName());
        if (tmp == null) {
            // The sender must be a ProxiedPlayer here, because addPlayer takes one and the cast
            // throws for any other sender type.
            tmp = playerStatisticsUpdaterManager.addPlayer((ProxiedPlayer) sender);
        }
        // A sender with no entry gets one added first, so this command both starts tracking and
        // switches the type.
        tmp.setType(liveStatsType);
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.LIVE_STATS_CHANGED
                .replace("type", liveStatsType.name().toLowerCase(Locale.ROOT)));
    }
}
