package net.caltano.nullcordx.modules.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Built-in module: "glist" lists every server the sender may access with its players, then the
 * proxy's total.
 */
public class PluginList extends Plugin {

    public PluginList(ProxyServer proxy) {
        super(proxy, new PluginDescription("cmd_list", PluginList.class.getName(), null, null,
                Collections.emptySet(), Collections.emptySet(), null, null, Collections.emptyList()));
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CommandList());
    }

    public static class CommandList extends Command {

        public CommandList() {
            super("glist", "bungeecord.command.list");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Servers the sender cannot access are skipped, but the total at the end still counts
            // every player on the proxy.
            for (ServerInfo server : ProxyServer.getInstance().getServers().values()) {
                if (!server.canAccess(sender)) {
                    continue;
                }
                List<String> players = new ArrayList<>();
                for (ProxiedPlayer player : server.getPlayers()) {
                    players.add(player.getName());
                }
                // Names are sorted ignoring case, so "alice" comes before "Bob".
                Collections.sort(players, String.CASE_INSENSITIVE_ORDER);
                // An empty server still gets a line, with count 0 and an empty list.
                sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("command_list", sender.getLanguageType())
                        .replace("server", server.getName())
                        .replace("count", String.valueOf(players.size()))
                        .replace("players", String.join(", ", players)));
            }
            sender.sendMessage(ProxyServer.getInstance().getTranslationComponent("total_players", sender.getLanguageType())
                    .replace("count", String.valueOf(ProxyServer.getInstance().getOnlineCount())));
        }
    }
}
