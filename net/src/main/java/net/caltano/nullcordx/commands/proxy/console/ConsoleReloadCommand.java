/*
 * Reloads NullCordX from the console on a separate thread named NullCordX-reload, so the command
 * returns right after the trying-to-reload message. A NullCordXException is reported to the sender
 * with its message filling the error placeholder. Any other throwable gets a generic fatal message
 * plus a logged stack trace.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXException;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleReloadCommand extends CommandNodeBungee {

    private final Logger logger;

    public ConsoleReloadCommand(CommandNodeBungee root, Logger logger) {
        super(root, "reload");
        this.logger = logger;
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections
                .singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_RELOAD_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Extra arguments print this node's help and skip the reload entirely.
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TRYING_RELOAD);
        Thread nullCordXThread = new Thread(() -> {
            try {
                BungeeCord.getInstance().reloadNullCordX();
                sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.SUCCESSFULLY_RELOADED);
            } catch (NullCordXException e) {
                sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.FAILED_RELOAD
                        .replace("error", e.getMessage()));
            } catch (Throwable e) {
                sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.FATAL_ERROR_RELOAD);
                logger.log(Level.SEVERE, "Failed to reload", e);
            }
        });
        nullCordXThread.setName("NullCordX-reload");
        nullCordXThread.start();
    }
}
