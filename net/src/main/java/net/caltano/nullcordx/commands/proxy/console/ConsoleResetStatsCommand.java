/*
 * Clears NullCordX statistics from the console. With no arguments, it calls reset on the proxy's
 * statistics manager and then tells the sender the stats were reset; any argument prints help
 * instead.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleResetStatsCommand extends CommandNodeBungee {

    public ConsoleResetStatsCommand(CommandNodeBungee root) {
        super(root, "stats");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections
                .singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_RESET_STATS_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        // Runs on the calling thread, so the confirmation below is sent only after reset returns.
        BungeeCord.getInstance().getNullCordX().getStatisticsManager().reset();
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.STATS_RESET);
    }
}
