/*
 * Binds CommonHelpCommand's shared help behaviour to the given root node under the
 * nullcordx.player.help permission.
 */
package net.caltano.nullcordx.commands.proxy.player;

import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.commands.proxy.CommonHelpCommand;

public class PlayerHelpCommand extends CommonHelpCommand {

    public PlayerHelpCommand(CommandNodeBungee root) {
        super(root, "nullcordx.player.help");
    }
}
