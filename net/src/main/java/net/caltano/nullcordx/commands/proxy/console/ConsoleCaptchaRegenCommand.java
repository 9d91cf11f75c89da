/*
 * Requests captcha image generation on NullCordX's loading executor, passing false for both flags,
 * whereas force-regen sets the last one to true. Any argument routes to sendCurrentHelp instead.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleCaptchaRegenCommand extends CommandNodeBungee {

    public ConsoleCaptchaRegenCommand(CommandNodeBungee parentNode) {
        super(parentNode, "regen");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_CAPTCHA_REGEN_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        // The boolean return picks the reply: true means a run was already going, and the sender
        // is told that instead of being told that one started.
        boolean generation = nullCordX.getCaptchaGenerator().generateImages(nullCordX.getLoadingExecutor(), false, false);
        sender.sendMessage(generation
                ? getMessagesSettings(sender).MESSAGES.NULLCORDX.CAPTCHA_GENERATION_ALREADY_IN_PROGRESS
                : getMessagesSettings(sender).MESSAGES.NULLCORDX.CAPTCHA_GENERATION_STARTED);
    }

}
