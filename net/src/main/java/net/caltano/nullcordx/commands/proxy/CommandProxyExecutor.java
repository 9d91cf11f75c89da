/*
 * Registers the top-level proxy command and routes each invocation to one of two separate command
 * trees: in-game players get a small player tree, and every other sender gets the full console
 * tree. The constructor builds both trees once, attaching each subcommand to its main node through
 * addNode, and keeps the roots in final fields. execute and onTabComplete use the same sender
 * test, so completion always reflects the tree that would run the command.
 */
package net.caltano.nullcordx.commands.proxy;

import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.commands.proxy.console.ConsoleBanCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleBanListCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleCachedCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleCaptchaCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleCheckCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleCpuCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleDumpCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleHelpCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleMainCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleMotdCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleReloadCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleResetCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleServersCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleStatsCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleTestCompressionCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleToggleCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleTriggerCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleUnTriggerCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleUnbanCommand;
import net.caltano.nullcordx.commands.proxy.console.ConsoleWhiteListCommand;
import net.caltano.nullcordx.commands.proxy.player.PlayerHelpCommand;
import net.caltano.nullcordx.commands.proxy.player.PlayerLiveStatsCommand;
import net.caltano.nullcordx.commands.proxy.player.PlayerMainCommand;
import net.caltano.nullcordx.commands.proxy.player.PlayerStatsCommand;
import net.caltano.nullcordx.statistics.LiveStatsType;

public class CommandProxyExecutor extends Command implements TabExecutor {

    /**
     * Roots of the two trees; both are assigned only in the constructor and cannot be replaced
     * afterwards.
     */
    private final CommandNodeBungee consoleNode, playerNode;

    public CommandProxyExecutor(Logger logger) {
        // Main label, then the permission node needed to use the command at all, then four
        // aliases.
        super("nullcordx", "nullcordx.player",
                "ef", "ab", "cps", "antibot");

        //Console
        {
            // Each child is constructed with the console root before being added to it. The same
            // logger is handed to the reload, dump and compression-test nodes.
            CommandNodeBungee console = new ConsoleMainCommand();
            console.addNode(new ConsoleHelpCommand(console));
            console.addNode(new ConsoleReloadCommand(console, logger));
            console.addNode(new ConsoleMotdCommand(console));
            console.addNode(new ConsoleServersCommand(console));
            console.addNode(new ConsoleCaptchaCommand(console));
            console.addNode(new ConsoleCachedCommand(console));
            console.addNode(new ConsoleBanCommand(console));
            console.addNode(new ConsoleUnbanCommand(console));
            console.addNode(new ConsoleBanListCommand(console));
            console.addNode(new ConsoleToggleCommand(console));
            console.addNode(new ConsoleTriggerCommand(console));
            console.addNode(new ConsoleUnTriggerCommand(console));
            console.addNode(new ConsoleCheckCommand(console));
            console.addNode(new ConsoleCpuCommand(console));
            console.addNode(new ConsoleResetCommand(console));
            console.addNode(new ConsoleStatsCommand(console));
            console.addNode(new ConsoleWhiteListCommand(console));
            console.addNode(new ConsoleDumpCommand(console, logger));
            console.addNode(new ConsoleTestCompressionCommand(console, logger));
            consoleNode = console;
        }

        //Player
        {
            // Player tree: help and stats, then one live-stats node per LiveStatsType constant, so
            // adding a constant adds a player subcommand with no change here.
            CommandNodeBungee player = new PlayerMainCommand();
            player.addNode(new PlayerHelpCommand(player));
            player.addNode(new PlayerStatsCommand(player));
            for (LiveStatsType type : LiveStatsType.values()) {
                player.addNode(new PlayerLiveStatsCommand(player, type));
            }
            playerNode = player;
        }
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Arguments pass through unchanged, and the chosen tree resolves the subcommand. Any
        // non-player sender, such as the proxy console, falls through to the console tree.
        if (sender instanceof ProxiedPlayer) {
            playerNode.execute(sender, args);
            return;
        }
        consoleNode.execute(sender, args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Mirrors the routing in execute, so suggestions come from the same tree that would run
        // the command.
        if (sender instanceof ProxiedPlayer) {
            return playerNode.suggest(sender, args);
        }
        return consoleNode.suggest(sender, args);
    }

}
