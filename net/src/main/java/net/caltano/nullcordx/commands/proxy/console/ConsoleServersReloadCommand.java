/*
 * Reloads the proxy's server list from the console. With no arguments, it has the proxy config
 * load servers again through the configuration adapter, then confirms to the sender; any argument
 * prints help instead.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleServersReloadCommand extends CommandNodeBungee {

    public ConsoleServersReloadCommand(CommandNodeBungee root) {
        super(root, "reload");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections
                .singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_SERVERS_RELOAD_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        // Runs on the calling thread with the flag true passed to loadServers, so the confirmation
        // below follows only once loading has returned.
        BungeeCord.getInstance().config.loadServers(BungeeCord.getInstance().getConfigurationAdapter(), true);
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.SERVERS_RELOADED);
    }
}
