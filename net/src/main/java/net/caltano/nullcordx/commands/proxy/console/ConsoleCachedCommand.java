/*
 * Grouping node for the cached-user subcommands: it registers the info, add, remove and remove-all
 * command classes when constructed. When run directly it calls sendHelp instead of doing any work
 * itself.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleCachedCommand extends CommandNodeBungee {

    public ConsoleCachedCommand(CommandNodeBungee parentNode) {
        super(parentNode, "cached");

        addNode(new ConsoleCachedInfoCommand(parentNode));
        addNode(new ConsoleCachedAddCommand(parentNode));
        addNode(new ConsoleCachedRemoveCommand(parentNode));
        addNode(new ConsoleCachedRemoveAllCommand(parentNode));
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
