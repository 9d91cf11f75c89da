/*
 * Console subcommand that, when run with no arguments, calls its handler's setToggled(true) and
 * replies with the trigger message. The same type string names the node and fills the "type"
 * placeholder in both the description and the reply. Any argument makes it print its own help
 * instead of acting.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleTriggerAttackCommand extends CommandNodeBungee {
    private final String type;
    private final ToggleHandler toggleHandler;

    public ConsoleTriggerAttackCommand(final CommandNodeBungee root, final String type, final ToggleHandler toggleHandler) {
        super(root, type);
        this.type = type;
        this.toggleHandler = toggleHandler;
    }

    @Override
    public List<ReadyComponentMessage> getDescription(final CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_TRIGGER_ATTACK_DESCRIPTION.replace("type", type));
    }

    @Override
    public void onExecute(final CommandSender sender, final String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }

        // The handler decides what triggering does; the handlers built in ConsoleTriggerCommand
        // ignore the flag passed here.
        toggleHandler.setToggled(true);
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.TRIGGER_ATTACK_MODE.replace("type", type));
    }
}
