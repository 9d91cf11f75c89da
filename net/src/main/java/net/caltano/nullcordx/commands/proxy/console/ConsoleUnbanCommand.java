/*
 * Console "unban" command that takes exactly one argument. "all" clears, wholesale, the anti-bot
 * check limiter, blacklist, anti-proxy and anti-country state and the connection throttle. Any
 * other argument is parsed as an address and removed from each of those same five stores. Tab
 * completion offers only "all".
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.ConnectionThrottle;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.utils.InetSocketUtil;

public class ConsoleUnbanCommand extends CommandNodeBungee {
    public ConsoleUnbanCommand(final CommandNodeBungee root) {
        super(root, "unban");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(final CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_UNBAN_DESCRIPTION);
    }

    @Override
    public void onExecute(final CommandSender sender, final String[] args) {
        // Zero or several arguments print help, so an address and "all" can't be combined.
        if (args.length != 1) {
            sendCurrentHelp(sender);
            return;
        }

        final BungeeCord bungeeCord = BungeeCord.getInstance();
        final ConnectionThrottle throttle = bungeeCord.getConnectionThrottle();
        final NullCordXImpl nullCordX = bungeeCord.getNullCordX();
        final String address = args[0];

        // Matched case-insensitively, so "ALL" also wipes everything; this path never parses an
        // address.
        if (address.equalsIgnoreCase("all")) {
            nullCordX.getAntiBotCheckLimiter().clear();
            nullCordX.getBlacklistManager().invalidateAll();
            nullCordX.getAntiProxyManager().clear(true);
            nullCordX.getAntiCountryManager().clear();

            // The proxy may have no connection throttle, and both branches check for null before
            // using it.
            if (throttle != null)
                throttle.invalidateAll();

            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.ALL_ADDRESS_UNBAN);
            return;
        }

        // A null result counts as a parse failure, reported before any store is touched.
        final InetAddress inetAddress = InetSocketUtil.getAddressSafe(address);
        if (inetAddress == null) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.ADDRESS_PARSE_FAILED);
            return;
        }

        nullCordX.getAntiBotCheckLimiter().remove(inetAddress);
        nullCordX.getBlacklistManager().unBlacklist(inetAddress);
        // The same true flag is passed in the "all" branch's clear; its meaning lies in the
        // anti-proxy manager.
        nullCordX.getAntiProxyManager().remove(inetAddress, true);
        nullCordX.getAntiCountryManager().remove(inetAddress);

        if (throttle != null)
            throttle.unthrottle(inetAddress);

        // Echoes the raw argument rather than the parsed InetAddress, so the reply shows exactly
        // what was typed.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.ADDRESS_UNBAN.replace("address", address));
    }

    @Override
    public Collection<String> onSuggest(final CommandSender sender, final String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        final Set<String> matches = new HashSet<>();
        final String search = args[0].toLowerCase();

        // With one candidate, an empty prefix or "a", "al" or "ALL" yields ["all"]; anything else
        // yields an empty set.
        for (String arg : Collections.singletonList("all")) {
            if (arg.toLowerCase().startsWith(search)) {
                matches.add(arg);
            }
        }

        return matches;
    }
}
