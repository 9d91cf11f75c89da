/*
 * Console "whitelist" node with page, add and remove children; run bare, it prints page 1 of the
 * whitelisted player names. The static sendWhiteListList is shared with the page subcommand. It
 * copies every whitelisted player into a TreeSet and collects their names in the set's natural
 * ordering. It then hands the names to sendPageInfo with 20 as the page-size argument.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.api.database.WhitelistedUserData;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleWhiteListCommand extends CommandNodeBungee {
    public ConsoleWhiteListCommand(final CommandNodeBungee root) {
        super(root, "whitelist");

        // Child order here is the order they are registered under this node.
        addNode(new ConsoleWhiteListPageCommand(root));
        addNode(new ConsoleWhiteListAddCommand(root));
        addNode(new ConsoleWhiteListRemoveCommand(root));
    }

    @Override
    public List<ReadyComponentMessage> getDescription(final CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_WHITELIST_DESCRIPTION);
    }

    @Override
    public void onExecute(final CommandSender sender, final String[] args) {
        if (args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }

        // Bare "whitelist" always shows the first page; other pages go through the page child.
        sendWhiteListList(sender, 1, getMessagesSettings(sender));
    }

    public static void sendWhiteListList(final CommandSender sender, final int page, final MessagesSettings messagesSettings) {
        // TreeSet sorts by WhitelistedUserData's natural ordering, so entries must be Comparable,
        // and entries comparing equal collapse into one.
        final TreeSet<WhitelistedUserData> whitelistedUserDataCollection = new TreeSet<>(BungeeCord.getInstance().getNullCordX().getUserManager().getAllWhitelistedPlayers());
        final List<String> players = new ArrayList<>();

        for (WhitelistedUserData data : whitelistedUserDataCollection)
            players.add(data.getName());

        // The page number is passed through unchecked, so zero, negative or too-large pages are
        // left to sendPageInfo.
        sendPageInfo(sender, players, page, 20, messagesSettings);
    }
}
