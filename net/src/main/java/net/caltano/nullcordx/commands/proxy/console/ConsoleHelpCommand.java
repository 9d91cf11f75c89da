/*
 * Console help subcommand whose behavior all comes from CommonHelpCommand, given the root node and
 * null as its second argument.
 */
package net.caltano.nullcordx.commands.proxy.console;

import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.commands.proxy.CommonHelpCommand;

public class ConsoleHelpCommand extends CommonHelpCommand {
    public ConsoleHelpCommand(CommandNodeBungee root) {
        super(root, null);
    }
}
