package net.caltano.nullcordx.modules.kick;

import java.util.Arrays;
import java.util.Collections;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Built-in module: "gkick <player> [reason]" disconnects a player from the proxy.
 */
public class PluginKick extends Plugin {

    public PluginKick(ProxyServer proxy) {
        super(proxy, new PluginDescription("cmd_kick", PluginKick.class.getName(), null, null,
                Collections.emptySet(), Collections.emptySet(), null, null, Collections.emptyList()));
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CommandKick());
    }

    public static class CommandKick extends Command {

        public CommandKick() {
            // The command is registered as "gkick" but checks the "bungeecord.command.kick"
            // permission.
            super("gkick", "bungeecord.command.kick");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Without a name the sender gets "username_needed" and nobody is kicked.
            if (args.length == 0) {
                sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("username_needed", sender.getLanguageType()));
                return;
            }
            ProxiedPlayer player = ProxyServer.getInstance().getPlayer(args[0]);
            if (player == null) {
                sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("user_not_online", sender.getLanguageType()));
                return;
            }
            if (args.length == 1) {
                // The default kick message uses the kicked player's language, not the sender's.
                player.disconnect(ProxyServer.getInstance().getTranslationComponent("kick_message", player.getLanguageType()));
                return;
            }
            // Everything after the name is the reason, joined with single spaces and with '&'
            // codes applied; "gkick Bob &cToo fast" shows a red "Too fast".
            String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            player.disconnect(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', reason)));
        }
    }
}
