/*
 * Lists banned IP addresses by merging those held by the proxy's connection throttle with those in
 * the NullCordX blacklist. The bare command shows page one. The page child calls the static
 * sendBanListList with a chosen page number. Both paths hand the strings to the shared
 * sendPageInfo pager at 20 addresses per page.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.ConnectionThrottle;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleBanListCommand extends CommandNodeBungee {

    public ConsoleBanListCommand(CommandNodeBungee parentNode) {
        super(parentNode, "banlist");
        // Registers the page child on this node, so that banlist page <n> reaches the paged
        // variant.
        addNode(new ConsoleBanListPageCommand(parentNode));
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_BAN_LIST_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }
        sendBanListList(sender, 1, getMessagesSettings(sender));
    }

    public static void sendBanListList(CommandSender sender, int page, MessagesSettings messagesSettings) {
        BungeeCord bungeeCord = BungeeCord.getInstance();
        NullCordXImpl nullCordX = bungeeCord.getNullCordX();
        // A set keeps an address found in both sources only once; HashSet iteration order means
        // the listing is not sorted.
        Set<InetAddress> set = new HashSet<>();
        ConnectionThrottle throttle = bungeeCord.getConnectionThrottle();
        // The throttle may be absent, so its addresses are merged only when it exists; the
        // blacklist is always read.
        if (throttle != null) {
            set.addAll(throttle.getAllInetAddress());
        }
        set.addAll(nullCordX.getBlacklistManager().getAllInetAddress());
        List<String> addresses = new ArrayList<>();
        for (InetAddress inetAddress : set) {
            addresses.add(inetAddress.getHostAddress());
        }
        sendPageInfo(sender, addresses, page, 20, messagesSettings);
    }

}
