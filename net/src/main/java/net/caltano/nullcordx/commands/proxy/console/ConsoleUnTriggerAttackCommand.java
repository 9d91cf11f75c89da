/*
 * Console subcommand that, when run with no arguments, calls its handler's setToggled(true) and
 * replies with the untrigger message. The type string both names the node and fills the "type"
 * placeholder in the description and the reply. Extra arguments show help instead.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleUnTriggerAttackCommand extends CommandNodeBungee {
    private final String type;
    private final ToggleHandler toggleHandler;

    public ConsoleUnTriggerAttackCommand(final CommandNodeBungee root, final String type, final ToggleHandler toggleHandler) {
        super(root, type);
        this.type = type;
        this.toggleHandler = toggleHandler;
    }

    @Override
    public List<ReadyComponentMessage> getDescription(final CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_UN_TRIGGER_ATTACK_DESCRIPTION.replace("type", type));
    }

    @Override
    public void onExecute(final CommandSender sender, final String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }

        // true is passed here as well, so the flag does not carry the direction; the untrigger
        // handlers ignore it and call unTrigger().
        toggleHandler.setToggled(true);
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.UN_TRIGGER_ATTACK_MODE.replace("type", type));
    }
}
