package net.caltano.nullcordx.modules.server;

import java.util.Collections;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Built-in module: "server" names the sender's server and lists the servers he may join;
 * "server <name>" moves him there.
 */
public class PluginServer extends Plugin {

    public PluginServer(ProxyServer proxy) {
        super(proxy, new PluginDescription("cmd_server", PluginServer.class.getName(), null, null,
                Collections.emptySet(), Collections.emptySet(), null, null, Collections.emptyList()));
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CommandServer());
    }

    public static class CommandServer extends Command {

        public CommandServer() {
            super("server", "bungeecord.command.server");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            ProxyServer proxy = ProxyServer.getInstance();
            if (args.length == 0) {
                // Only a player on a server gets the current-server line; the console and
                // connecting players get the list alone.
                if (sender instanceof ProxiedPlayer && ((ProxiedPlayer) sender).getServer() != null) {
                    sender.sendMessage(proxy.getTranslationComponent("current_server", sender.getLanguageType())
                            .replace("server", ((ProxiedPlayer) sender).getServer().getInfo().getName()));
                }
                ComponentBuilder list = new ComponentBuilder(proxy.getTranslationComponent("server_list", sender.getLanguageType()));
                boolean first = true;
                for (ServerInfo server : proxy.getServers().values()) {
                    if (!server.canAccess(sender)) {
                        continue;
                    }
                    // A separator goes only between entries, never before the first listed server.
                    if (!first) {
                        // With FormatRetention.NONE a part takes no colour or events from the
                        // previous part, so separators are not clickable.
                        list.append(", ", ComponentBuilder.FormatRetention.NONE).color(ChatColor.WHITE);
                    }
                    first = false;
                    // Clicking a name runs "/server <name>", which enters this command again with
                    // one argument.
                    list.append(server.getName(), ComponentBuilder.FormatRetention.NONE).color(ChatColor.GREEN)
                            .event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/server " + server.getName()))
                            .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(new BaseComponent[]{
                                    proxy.getTranslationComponent("click_to_connect", sender.getLanguageType())})));
                }
                // When no server is accessible, only the header is sent.
                sender.sendMessage(list.create());
                return;
            }
            // Moving needs a player; the console can only list servers.
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(proxy.getTranslationComponent("player_only", sender.getLanguageType()));
                return;
            }
            ServerInfo server = proxy.getServerInfo(args[0]);
            if (server == null) {
                sender.sendMessage(proxy.getTranslationComponent("no_server", sender.getLanguageType()));
                return;
            }
            // Access is checked again because a typed name can name a server that was left out of
            // the list.
            if (!server.canAccess(sender)) {
                sender.sendMessage(proxy.getTranslationComponent("no_server_permission", sender.getLanguageType()));
                return;
            }
            ((ProxiedPlayer) sender).connect(server);
        }
    }
}
