// Stand-in for the host proxy: a configured backend server. The host's connections to backend
// servers are not rebuilt, so no player is ever on one and it can be neither pinged nor sent data.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

@Getter
@RequiredArgsConstructor
@ToString
public class BungeeServerInfo implements ServerInfo {

    private final String name;
    private final SocketAddress socketAddress;
    private final String motd;
    private final boolean restricted;

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) socketAddress;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.emptyList();
    }

    @Override
    public String getPermission() {
        return "bungeecord.server." + name;
    }

    @Override
    public boolean canAccess(CommandSender sender) {
        return !restricted || sender.hasPermission(getPermission());
    }

    @Override
    public void sendData(String channel, byte[] data) {
        sendData(channel, data, true);
    }

    /**
     * False: with no connection to the server the data is not sent.
     */
    @Override
    public boolean sendData(String channel, byte[] data, boolean queue) {
        return false;
    }

    @Override
    public void ping(Callback<ServerPing> callback) {
        // Fails at once with a null result; BungeeCord opens a connection and reports the server's
        // status.
        callback.done(null, new UnsupportedOperationException("Backend servers are not connected in the stand-in"));
    }
}
