/*
 * A console subcommand, named by its type, that flips one on/off flag through the ToggleHandler it
 * is given and reports the new state.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleToggleAttackCommand extends CommandNodeBungee {

    private final String type;
    private final ToggleHandler toggleHandler;

    public ConsoleToggleAttackCommand(CommandNodeBungee root,
                               String type,
                               ToggleHandler toggleHandler) {
        super(root, type);
        this.type = type;
        this.toggleHandler = toggleHandler;
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(
                getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_TOGGLE_ATTACK_DESCRIPTION.replace(
                "type", type)
        );
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Takes no arguments; any extra argument prints help instead of toggling.
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }

        // Reads the current value and writes its negation. The message below reads the handler
        // again, so it shows the value as stored after the write.
        toggleHandler.setToggled(!toggleHandler.isToggled());
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.FORCE_ATTACK_MODE
                .replace("type", type)
                .replace("mode", toggleHandler.isToggled() ?
                                getMessagesSettings(sender).MESSAGES.NULLCORDX.ENABLED.getComponent() :
                                getMessagesSettings(sender).MESSAGES.NULLCORDX.DISABLED.getComponent()
                )
        );
    }

}
