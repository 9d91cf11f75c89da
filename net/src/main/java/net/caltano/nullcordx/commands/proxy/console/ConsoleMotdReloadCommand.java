/*
 * Reloads MOTD configuration from the console. With no arguments, it reloads MotdSettings, then
 * has the cached MOTD manager reload on the proxy's loading executor, and confirms to the sender.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.config.MotdSettings;

public class ConsoleMotdReloadCommand extends CommandNodeBungee {

    public ConsoleMotdReloadCommand(CommandNodeBungee root) {
        super(root, "reload");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections
                .singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_MOTD_RELOAD_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Any argument after reload counts as misuse and prints this node's help instead of
        // reloading.
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        // Settings are reloaded first, so the manager's reload below starts only after the new
        // settings are in place.
        MotdSettings.IMP.reload();
        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        nullCordX.getCachedMotdManager().reload(nullCordX.getLoadingExecutor());
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.MOTD_RELOADED);
    }
}
