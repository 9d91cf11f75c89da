/*
 * Groups MOTD subcommands under motd. The constructor registers the reload child, passing the tree
 * root rather than this node, and running motd alone prints help; its description is null.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleMotdCommand extends CommandNodeBungee {

    public ConsoleMotdCommand(CommandNodeBungee root) {
        super(root, "motd");
        addNode(new ConsoleMotdReloadCommand(root));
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
