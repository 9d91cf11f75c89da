/*
 * Selects which custom checking list is active for one client edition. The first argument chooses
 * Bedrock (true) or Java (false), and the second names a registered custom checking list factory.
 * The factory is looked up by lowercased name in CheckingFactoriesImpl and is then set as the
 * active custom list for that edition. Tab completion follows the same order: it offers true or
 * false first, then the registered factory names for the chosen edition.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.api.checking.CheckingListFactory;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

//Admin console command
public class ConsoleCheckCustomCommand extends CommandNodeBungee {

    public ConsoleCheckCustomCommand(CommandNodeBungee parentNode) {
        super(parentNode, "custom");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_CHECK_CUSTOM_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sendCurrentHelp(sender);
            return;
        }
        boolean bedrock;
        try {
            // Boolean.parseBoolean treats only a case-insensitive true as true. Any other text,
            // such as yes, gives false and selects the Java side.
            bedrock = Boolean.parseBoolean(args[0]);
        } catch (Exception ex) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.BOOLEAN_PARSE_FAILED);
            return;
        }
        // The name is lowercased before the lookup and is echoed lowercased in both replies, so
        // Strict becomes strict.
        String name = args[1].toLowerCase(Locale.ROOT);
        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        CheckingFactoriesImpl checkingFactories = nullCordX.getCheckingFactories();
        CheckingListFactory checkingListFactory = checkingFactories.getCustomCheckingFactoryListByName(name, bedrock);
        // A null result means no factory with that name exists for the chosen edition, and nothing
        // is changed in that case.
        if (checkingListFactory == null) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.FAILED_FIND_CUSTOM_CHECK.replace("check", name));
            return;
        }
        checkingFactories.setCustomCheckingFactoryListByType(checkingListFactory, bedrock);

        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.CUSTOM_MODE_SET.replace("check", name));
    }

    @Override
    public Collection<String> onSuggest(CommandSender sender, String[] args) {
        // Completion depends on the argument position: the first argument offers true or false by
        // prefix, and the second lists the factory names for the edition parsed from the first.
        if (args.length == 1) {
            Set<String> matches = new HashSet<>();
            String search = args[0].toLowerCase(Locale.ROOT);
            for (String data : Arrays.asList("true", "false")) {
                if (data.toLowerCase(Locale.ROOT).startsWith(search)) {
                    matches.add(data);
                }
            }
            return matches;
        } else if (args.length == 2) {
            boolean bedrock;
            try {
                bedrock = Boolean.parseBoolean(args[0]);
            } catch (Exception ex) {
                return Collections.emptyList();
            }
            return getCheckingFactoriesMatches(args, bedrock);
        }
        return Collections.emptyList();
    }

    /**
     * Filters the factory map for the chosen edition by a case-insensitive prefix of args[1] and
     * returns the keys as stored. An empty prefix returns every key.
     */
    private static Set<String> getCheckingFactoriesMatches(String[] args, boolean bedrock) {
        CheckingFactoriesImpl checkingFactories = BungeeCord.getInstance().getNullCordX().getCheckingFactories();
        Map<String, CheckingListFactory> factories = bedrock
                ? checkingFactories.getCustomCheckingFactoriesForBedrock()
                : checkingFactories.getCustomCheckingFactoriesForJava();
        Set<String> matches = new HashSet<>();
        String search = args[1].toLowerCase(Locale.ROOT);
        for (String data : factories.keySet()) {
            if (data.toLowerCase(Locale.ROOT).startsWith(search)) {
                matches.add(data);
            }
        }
        return matches;
    }

}
