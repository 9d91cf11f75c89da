/*
 * Reports two counts from the NullCordX user manager: the size of getAllCachedUsers and the number
 * of VirtualConnector entries from getAllCheckingUsers. It accepts no arguments and changes no
 * state. Each count fills the count placeholder of its own message.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.UserManagerImpl;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.api.database.CachedUserData;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleCachedInfoCommand extends CommandNodeBungee {

    public ConsoleCachedInfoCommand(CommandNodeBungee parentNode) {
        super(parentNode, "info");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_CACHED_INFO_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        UserManagerImpl userManager = nullCordX.getUserManager();
        Collection<CachedUserData> cachedUsers = userManager.getAllCachedUsers();
        Collection<VirtualConnector> checkingUsers = userManager.getAllCheckingUsers();
        // size() + "" turns the int into text for the placeholder, so 42 cached users yields the
        // string 42.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.CACHED_USERS.replace("count", cachedUsers.size() + ""));
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.CHECKING_USERS.replace("count", checkingUsers.size() + ""));
    }

}
