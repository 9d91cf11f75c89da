/*
 * Console stats subcommand whose behavior all comes from CommonStatsCommand, given the root node
 * and null as its second argument.
 */
package net.caltano.nullcordx.commands.proxy.console;

import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.commands.proxy.CommonStatsCommand;

public class ConsoleStatsCommand extends CommonStatsCommand {

    public ConsoleStatsCommand(CommandNodeBungee root) {
        super(root, null);
    }
}
