/*
 * Groups reset subcommands under reset. The constructor registers the stats child with the tree
 * root passed through, and running reset alone prints help; its description is null.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleResetCommand extends CommandNodeBungee {

    public ConsoleResetCommand(CommandNodeBungee root) {
        super(root, "reset");
        addNode(new ConsoleResetStatsCommand(root));
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return null;
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        sendHelp(sender);
    }
}
