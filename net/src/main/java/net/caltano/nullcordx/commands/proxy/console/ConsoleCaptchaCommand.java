/*
 * Grouping node for captcha image generation: it registers the regen and force-regen children.
 * When run directly it calls sendHelp, and it returns no description of its own.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleCaptchaCommand extends CommandNodeBungee {

    public ConsoleCaptchaCommand(CommandNodeBungee parentNode) {
        super(parentNode, "captcha");

        addNode(new ConsoleCaptchaRegenCommand(parentNode));
        addNode(new ConsoleCaptchaForceRegenCommand(parentNode));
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
