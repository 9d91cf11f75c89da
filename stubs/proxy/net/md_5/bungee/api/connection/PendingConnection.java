// Stand-in for the host proxy: the served PendingConnection with the proxy's addition, isGeyser().
package net.md_5.bungee.api.connection;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.config.ListenerInfo;

public interface PendingConnection extends Connection {

    String getName();

    int getVersion();

    InetSocketAddress getVirtualHost();

    ListenerInfo getListener();

    String getUUID();

    UUID getUniqueId();

    void setUniqueId(UUID uuid);

    boolean isOnlineMode();

    void setOnlineMode(boolean onlineMode);

    boolean isLegacy();

    /**
     * Whether the connection comes from a Bedrock client through a Geyser bridge.
     */
    boolean isGeyser();
}
