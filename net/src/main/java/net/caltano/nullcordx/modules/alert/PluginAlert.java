package net.caltano.nullcordx.modules.alert;

import java.util.Collections;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Built-in module: "alert" sends a text (with & colour codes) to every player, "alertraw" a JSON
 * chat component.
 */
public class PluginAlert extends Plugin {

    /**
     * The module registers as "cmd_alert", with this class as its main class and no dependencies.
     */
    public PluginAlert(ProxyServer proxy) {
        super(proxy, new PluginDescription("cmd_alert", PluginAlert.class.getName(), null, null,
                Collections.emptySet(), Collections.emptySet(), null, null, Collections.emptyList()));
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CommandAlert());
        getProxy().getPluginManager().registerCommand(this, new CommandAlertRaw());
    }

    public static class CommandAlert extends Command {

        public CommandAlert() {
            super("alert", "bungeecord.command.alert");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // With no arguments the sender gets "message_needed" in his own language and nothing
            // is broadcast.
            if (args.length == 0) {
                sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("message_needed", sender.getLanguageType()));
                return;
            }
            // The arguments are rejoined with single spaces, and '&' codes become colours before
            // the legacy text is parsed; "&cHi there" becomes a red "Hi there".
            String text = ChatColor.translateAlternateColorCodes('&', String.join(" ", args));
            // The "alert" prefix is fetched without a language, so every player sees the same
            // prefix, with the text as a child component after it.
            ProxyServer.getInstance().broadcast(new TextComponent(ProxyServer.getInstance().getTranslationComponent("alert"),
                    new TextComponent(TextComponent.fromLegacyText(text))));
        }
    }

    public static class CommandAlertRaw extends Command {

        public CommandAlertRaw() {
            // This shares the "bungeecord.command.alert" permission with "alert".
            super("alertraw", "bungeecord.command.alert");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (args.length == 0) {
                sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("message_needed", sender.getLanguageType()));
                return;
            }
            BaseComponent[] message;
            try {
                // The joined arguments must parse as JSON chat; if parsing throws, nothing is
                // broadcast.
                message = ComponentSerializer.parse(String.join(" ", args));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into "null", so the hover and
                // replace never get null.
                String error = String.valueOf(e.getMessage());
                // A player sees the error only when hovering over the notice; any other sender
                // gets it inline, in place of "error".
                if (sender instanceof ProxiedPlayer) {
                    TextComponent notice = new TextComponent(ProxyServer.getInstance().getTranslationComponent("error_occurred_player", sender.getLanguageType()));
                    notice.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(error)));
                    sender.sendMessage(notice);
                } else {
                    sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("error_occurred_console", sender.getLanguageType()).replace("error", error));
                }
                return;
            }
            ProxyServer.getInstance().broadcast(message);
        }
    }
}
