/*
 * Binds CommonStatsCommand's shared statistics behaviour to the given root node under the
 * nullcordx.player.stats permission.
 */
package net.caltano.nullcordx.commands.proxy.player;

import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.commands.proxy.CommonStatsCommand;

public class PlayerStatsCommand extends CommonStatsCommand {

    public PlayerStatsCommand(CommandNodeBungee root) {
        super(root, "nullcordx.player.stats");
    }
}
