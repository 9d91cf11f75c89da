package net.caltano.nullcordx.modules.find;

import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Built-in module: "find <player>" names the server the player is on.
 */
public class PluginFind extends Plugin {

    public PluginFind(ProxyServer proxy) {
        super(proxy, new PluginDescription("cmd_find", PluginFind.class.getName(), null, null,
                Collections.emptySet(), Collections.emptySet(), null, null, Collections.emptyList()));
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CommandFind());
    }

    public static class CommandFind extends Command {

        public CommandFind() {
            super("find", "bungeecord.command.find");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Exactly one name is needed; none or several both get "username_needed".
            if (args.length != 1) {
                sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("username_needed", sender.getLanguageType()));
                return;
            }
            ProxiedPlayer player = ProxyServer.getInstance().getPlayer(args[0]);
            // A player still connecting has no server yet, so he is reported as not online, the
            // same as an unknown name.
            if (player == null || player.getServer() == null) {
                sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("user_not_online", sender.getLanguageType()));
                return;
            }
            // "player" is filled with the player's own name rather than the typed text, and
            // "server" with the name of his current server.
            sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("user_online_at", sender.getLanguageType())
                    .replace("player", player.getName()).replace("server", player.getServer().getInfo().getName()));
        }
    }
}
