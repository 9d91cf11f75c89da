/*
 * Groups the toggle subcommands under "toggle". Four ConsoleToggleAttackCommand nodes each get an
 * anonymous ToggleHandler that reads and writes one flag on the proxy's NullCordX instance, and
 * two further toggle nodes are added at the end. Each handler calls BungeeCord.getInstance() on
 * every read and write, so nothing is captured at construction time.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleToggleCommand extends CommandNodeBungee {

    public ConsoleToggleCommand(CommandNodeBungee root) {
        super(root, "toggle");

        // Each attack node is registered under its type string, so "toggle bot" flips the forced
        // bot-attack flag.
        addNode(new ConsoleToggleAttackCommand(
                root,
                "bot",
                new ToggleHandler() {
                    @Override
                    public void setToggled(boolean attack) {
                        BungeeCord.getInstance().getNullCordX().setForceBotAttack(attack);
                    }

                    @Override
                    public boolean isToggled() {
                        return BungeeCord.getInstance().getNullCordX().isForceBotAttack();
                    }
                }
        ));

        addNode(new ConsoleToggleAttackCommand(
                root,
                "spam",
                new ToggleHandler() {
                    @Override
                    public void setToggled(boolean attack) {
                        BungeeCord.getInstance().getNullCordX().setForceSpamAttack(attack);
                    }

                    @Override
                    public boolean isToggled() {
                        return BungeeCord.getInstance().getNullCordX().isForceSpamAttack();
                    }
                }
        ));

        addNode(new ConsoleToggleAttackCommand(
                root,
                "ping",
                new ToggleHandler() {
                    @Override
                    public void setToggled(boolean attack) {
                        BungeeCord.getInstance().getNullCordX().setForcePingAttack(attack);
                    }

                    @Override
                    public boolean isToggled() {
                        return BungeeCord.getInstance().getNullCordX().isForcePingAttack();
                    }
                }
        ));

        // The "custom" node reuses the same flip-and-report logic, but for the custom protection
        // flag rather than a forced attack mode.
        addNode(new ConsoleToggleAttackCommand(
                root,
                "custom",
                new ToggleHandler() {
                    @Override
                    public void setToggled(boolean attack) {
                        BungeeCord.getInstance().getNullCordX().setCustomProtection(attack);
                    }

                    @Override
                    public boolean isToggled() {
                        return BungeeCord.getInstance().getNullCordX().isCustomProtection();
                    }
                }
        ));
        addNode(new ConsoleToggleCustomCommand(root));
        addNode(new ConsoleToggleManualCommand(root));
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        // Returns null for the description, unlike the attack nodes, which each return one
        // message.
        return null;
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Invoking "toggle" itself, with or without arguments, only prints help.
        sendHelp(sender);
    }

}
