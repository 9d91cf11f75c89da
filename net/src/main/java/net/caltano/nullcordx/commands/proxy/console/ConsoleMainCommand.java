/*
 * Root of the console command tree, built with no parent and the name root. Executing it always
 * prints help, whatever arguments are given, and its description is the console main description
 * message.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleMainCommand extends CommandNodeBungee {

    public ConsoleMainCommand() {
        super(null, "root");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections
                .singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_MAIN_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        sendHelp(sender);
    }
}
