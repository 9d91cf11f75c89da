/*
 * Builds the console "trigger" node and attaches three children: bot, spam and ping. Each child is
 * a ConsoleTriggerAttackCommand whose anonymous ToggleHandler calls trigger() on the matching
 * statistics object from the proxy's NullCordX statistics manager. Running this node by itself
 * only prints help.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleTriggerCommand extends CommandNodeBungee {
    public ConsoleTriggerCommand(final CommandNodeBungee root) {
        super(root, "trigger");

        // The proxy instance is looked up inside each call, not captured at construction, so the
        // handler reaches whatever statistics manager exists when the command runs.
        addNode(new ConsoleTriggerAttackCommand(root, "bot", new ToggleHandler() {
            @Override
            public void setToggled(boolean toggled) {
                BungeeCord.getInstance().getNullCordX().getStatisticsManager().getBotStatistics().trigger();
            }

            @Override
            public boolean isToggled() {
                // The attack command calls only setToggled, so this getter just returns a constant
                // false.
                return false;
            }
        }));

        addNode(new ConsoleTriggerAttackCommand(root, "spam", new ToggleHandler() {
            @Override
            public void setToggled(boolean toggled) {
                BungeeCord.getInstance().getNullCordX().getStatisticsManager().getSpamStatistics().trigger();
            }

            @Override
            public boolean isToggled() {
                return false;
            }
        }));

        addNode(new ConsoleTriggerAttackCommand(root, "ping", new ToggleHandler() {
            @Override
            public void setToggled(boolean toggled) {
                BungeeCord.getInstance().getNullCordX().getStatisticsManager().getPingStatistics().trigger();
            }

            @Override
            public boolean isToggled() {
                return false;
            }
        }));
    }

    @Override
    public List<ReadyComponentMessage> getDescription(final CommandSender sender) {
        // No description list is supplied for this grouping node.
        return null;
    }

    @Override
    public void onExecute(final CommandSender sender, final String[] args) {
        // Any arguments that match no child end up here and get the help listing.
        sendHelp(sender);
    }
}
