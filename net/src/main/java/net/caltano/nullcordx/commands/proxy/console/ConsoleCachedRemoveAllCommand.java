/*
 * Console subcommand that calls the user manager's deleteAllCachedUsers and then confirms to the
 * sender. Any argument routes to sendCurrentHelp instead, so a stray extra word cannot trigger the
 * deletion.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleCachedRemoveAllCommand extends CommandNodeBungee {

    public ConsoleCachedRemoveAllCommand(CommandNodeBungee parentNode) {
        super(parentNode, "removeall");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_CACHED_REMOVE_ALL_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        BungeeCord.getInstance().getNullCordX().getUserManager().deleteAllCachedUsers();
        // The confirmation is sent unconditionally once the call returns, because
        // deleteAllCachedUsers gives no result to check.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.ALL_CACHED_PLAYERS_DELETED);
    }

}
