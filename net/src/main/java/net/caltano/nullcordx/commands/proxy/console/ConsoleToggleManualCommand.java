/*
 * Flips the forced attack-protection flag held by the shared NullCordX instance each time it runs,
 * then tells the sender the new state.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleToggleManualCommand extends CommandNodeBungee {
    /**
     * Attaches to the given parent node under the literal name "manual".
     */
    public ConsoleToggleManualCommand(CommandNodeBungee root) {
        super(root, "manual");
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Arrays.asList(new ReadyComponentMessage("§b/nullcordx toggle manual §3- §fToggle 'manual' mode"));
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Any extra argument counts as misuse: help is shown and the flag stays unchanged.
        if(args.length != 0) {
            sendCurrentHelp(sender);
            return;
        }

        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        // The message below reads the flag again, so it reports what was stored; for example,
        // false becomes true and prints enabled.
        nullCordX.setForceAttackProtection(!nullCordX.isForceAttackProtection());
        sender.sendMessage("§9§lNull§b§lCord§f§lX §7» Manual protection mode " + (nullCordX.isForceAttackProtection() ? "§aenabled" : "§cdisabled"));
    }
}
