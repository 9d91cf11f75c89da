/*
 * Console "whitelist page <n>" subcommand. It needs exactly one argument, parses it as an int and
 * delegates to ConsoleWhiteListCommand.sendWhiteListList with that page. Tab completion offers
 * fixed page numbers filtered by the typed prefix.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleWhiteListPageCommand extends CommandNodeBungee {
    public ConsoleWhiteListPageCommand(final CommandNodeBungee root) {
        super(root, "page");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(final CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_WHITELIST_PAGE_DESCRIPTION);
    }

    @Override
    public void onExecute(final CommandSender sender, final String[] args) {
        if (args.length != 1) {
            sendCurrentHelp(sender);
            return;
        }

        int page;
        try {
            page = Integer.parseInt(args[0]);
        } catch (final Exception e) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.NUMBER_PARSE_FAILED);
            return;
        }

        // Reuses the parent's listing so both commands sort and page names the same way.
        ConsoleWhiteListCommand.sendWhiteListList(sender, page, getMessagesSettings(sender));
    }

    @Override
    public Collection<String> onSuggest(final CommandSender sender, final String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        final Set<String> matches = new HashSet<>();
        final String search = args[0].toLowerCase();

        // Prefix matching means "1" suggests 1, 10 and 100, "5" suggests 5 and 50, and an empty
        // argument suggests all five.
        for (String arg : Arrays.asList("1", "5", "10", "50", "100")) {
            if (arg.toLowerCase().startsWith(search)) {
                matches.add(arg);
            }
        }

        return matches;
    }
}
