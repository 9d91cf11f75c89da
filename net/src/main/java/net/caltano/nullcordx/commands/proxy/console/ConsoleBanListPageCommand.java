/*
 * Shows a chosen page of the ban list by parsing one integer argument and delegating to
 * ConsoleBanListCommand.sendBanListList, which builds the merged address list. Tab completion
 * offers a few fixed page numbers.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleBanListPageCommand extends CommandNodeBungee {

    public ConsoleBanListPageCommand(CommandNodeBungee parentNode) {
        super(parentNode, "page");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_BAN_LIST_PAGE_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sendCurrentHelp(sender);
            return;
        }
        int page;
        // Integer.parseInt rejects non-numeric text and values outside the int range, such as
        // 3000000000. Either case sends a parse-failure message instead of a page.
        try {
            page = Integer.parseInt(args[0]);
        } catch (Exception ex) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.NUMBER_PARSE_FAILED);
            return;
        }
        ConsoleBanListCommand.sendBanListList(sender, page, getMessagesSettings(sender));
    }

    @Override
    public Collection<String> onSuggest(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }
        Set<String> matches = new HashSet<>();
        String search = args[0].toLowerCase(Locale.ROOT);
        // Suggestions are a fixed set of sample page numbers filtered by prefix, so typing 1
        // matches 1, 10 and 100. They do not depend on how many pages actually exist.
        for (String data : Arrays.asList("1", "5", "10", "50", "100")) {
            if (data.toLowerCase(Locale.ROOT).startsWith(search)) {
                matches.add(data);
            }
        }
        return matches;
    }

}
