/*
 * Console subcommand that takes exactly one IP address argument, parses it, passes it to the
 * NullCordX blacklist manager with a fixed reason and then confirms to the sender. A wrong
 * argument count routes to sendCurrentHelp, and text that does not parse gets an error message;
 * nothing is blacklisted in either case.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.utils.InetSocketUtil;

//Admin console command
public class ConsoleBanCommand extends CommandNodeBungee {

    public ConsoleBanCommand(CommandNodeBungee parentNode) {
        super(parentNode, "ban");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_BAN_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sendCurrentHelp(sender);
            return;
        }
        String address = args[0];
        // A null result means the text did not parse as an address, and the null check below
        // depends on that rather than on catching an exception.
        InetAddress inetAddress = InetSocketUtil.getAddressSafe(address);
        if (inetAddress == null) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.INVALID_IP_ADDRESS);
            return;
        }
        BungeeCord.getInstance().getNullCordX().getBlacklistManager().blackList(inetAddress, "executed by 'ban' command");
        // The confirmation echoes the text as typed rather than the parsed InetAddress, so the
        // sender sees exactly what they entered.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.IP_ADDRESS_SUCCESSFULLY_BANNED.replace("address", address));
    }

}
