package net.caltano.nullcordx.modules.send;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Built-in module: "send <server|player|all|current> <target>" moves players to the target server.
 */
public class PluginSend extends Plugin {

    public PluginSend(ProxyServer proxy) {
        super(proxy, new PluginDescription("cmd_send", PluginSend.class.getName(), null, null,
                Collections.emptySet(), Collections.emptySet(), null, null, Collections.emptyList()));
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new CommandSend());
    }

    public static class CommandSend extends Command {

        public CommandSend() {
            super("send", "bungeecord.command.send");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            ProxyServer proxy = ProxyServer.getInstance();
            // Exactly two arguments are needed: who to move, then the name of the target server.
            if (args.length != 2) {
                sender.sendMessage(proxy.getTranslationComponent("send_cmd_usage", sender.getLanguageType()));
                return;
            }
            // The target is checked first, so a bad server name is reported even when the first
            // argument is also wrong.
            ServerInfo target = proxy.getServerInfo(args[1]);
            if (target == null) {
                sender.sendMessage(proxy.getTranslationComponent("no_server", sender.getLanguageType()));
                return;
            }

            Collection<ProxiedPlayer> players;
            // "all" and "current" are matched before server names, and a server name before a
            // player name. A server called "all" therefore cannot be the source, and a player
            // sharing a server's name cannot be chosen.
            if (args[0].equalsIgnoreCase("all")) {
                players = proxy.getPlayers();
            } else if (args[0].equalsIgnoreCase("current")) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage(proxy.getTranslationComponent("player_only", sender.getLanguageType()));
                    return;
                }
                ProxiedPlayer player = (ProxiedPlayer) sender;
                // A player not yet on any server moves only himself.
                players = player.getServer() == null ? Collections.singletonList(player) : player.getServer().getInfo().getPlayers();
            } else if (proxy.getServerInfo(args[0]) != null) {
                players = proxy.getServerInfo(args[0]).getPlayers();
            } else {
                ProxiedPlayer player = proxy.getPlayer(args[0]);
                if (player == null) {
                    sender.sendMessage(proxy.getTranslationComponent("user_not_online", sender.getLanguageType()));
                    return;
                }
                players = Collections.singletonList(player);
            }

            // A copy, since moving players changes the server's own collection.
            players = new ArrayList<>(players);
            // The count includes players already on the target; each of them is still connected
            // and told he was summoned.
            sender.sendMessage(proxy.getTranslationComponent("command_send_players", sender.getLanguageType())
                    .replace("count", String.valueOf(players.size())).replace("target", target.getName()));
            for (ProxiedPlayer player : players) {
                player.connect(target);
                // Each player gets the notice in his own language.
                player.sendMessage(proxy.getTranslationComponent("you_got_summoned", player.getLanguageType())
                        .replace("target", target.getName()).replace("sender", sender.getName()));
            }
        }
    }
}
