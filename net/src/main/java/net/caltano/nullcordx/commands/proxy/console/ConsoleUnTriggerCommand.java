/*
 * Builds the console "untrigger" node with bot, spam and ping children. Each child wraps an
 * anonymous ToggleHandler that calls unTrigger() on the matching statistics object from the
 * proxy's NullCordX statistics manager, mirroring the trigger node. Running this node by itself
 * prints help.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleUnTriggerCommand extends CommandNodeBungee {
    public ConsoleUnTriggerCommand(final CommandNodeBungee root) {
        super(root, "untrigger");

        // The statistics manager is fetched at call time through the proxy singleton, not held in
        // a field.
        addNode(new ConsoleUnTriggerAttackCommand(root, "bot", new ToggleHandler() {
            @Override
            public void setToggled(boolean toggled) {
                BungeeCord.getInstance().getNullCordX().getStatisticsManager().getBotStatistics().unTrigger();
            }

            @Override
            public boolean isToggled() {
                // Constant false; ConsoleUnTriggerAttackCommand never reads this state.
                return false;
            }
        }));

        addNode(new ConsoleUnTriggerAttackCommand(root, "spam", new ToggleHandler() {
            @Override
            public void setToggled(boolean toggled) {
                BungeeCord.getInstance().getNullCordX().getStatisticsManager().getSpamStatistics().unTrigger();
            }

            @Override
            public boolean isToggled() {
                return false;
            }
        }));

        addNode(new ConsoleUnTriggerAttackCommand(root, "ping", new ToggleHandler() {
            @Override
            public void setToggled(boolean toggled) {
                BungeeCord.getInstance().getNullCordX().getStatisticsManager().getPingStatistics().unTrigger();
            }

            @Override
            public boolean isToggled() {
                return false;
            }
        }));
    }

    @Override
    public List<ReadyComponentMessage> getDescription(final CommandSender sender) {
        // This grouping node supplies no description list of its own.
        return null;
    }

    @Override
    public void onExecute(final CommandSender sender, final String[] args) {
        sendHelp(sender);
    }
}
