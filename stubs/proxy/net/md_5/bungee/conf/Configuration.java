// Stand-in for the host proxy: the proxy's settings, read through its configuration adapter.
package net.md_5.bungee.conf;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import lombok.AccessLevel;
import lombok.Getter;
import net.md_5.bungee.Util;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.util.CaseInsensitiveMap;
import net.caltano.nullcordx.config.ConfigSettings;

@Getter
public class Configuration implements ProxyConfig {

    private int timeout = 30000;
    private String uuid = UUID.randomUUID().toString();
    private Collection<ListenerInfo> listeners = Collections.emptyList();
    private Map<String, ServerInfo> servers = new CaseInsensitiveMap<>();
    private boolean onlineMode = true;
    private boolean logCommands;
    private int remotePingCache = -1;
    private int playerLimit = -1;
    private Collection<String> disabledCommands = Collections.emptyList();
    private int serverConnectTimeout = 5000;
    private int remotePingTimeout = 5000;
    private int throttle = 4000;
    private int throttleLimit = 3;
    private boolean ipForward;
    private int compressionThreshold = 256;
    private Favicon faviconObject;
    @Getter(AccessLevel.NONE)
    private boolean faviconRead;

    @SuppressWarnings("unchecked")
    public void load() {
        ConfigurationAdapter adapter = ProxyServer.getInstance().getConfigurationAdapter();
        adapter.load();
        timeout = adapter.getInt("timeout", timeout);
        uuid = adapter.getString("stats", uuid);
        onlineMode = adapter.getBoolean("online_mode", onlineMode);
        logCommands = adapter.getBoolean("log_commands", logCommands);
        remotePingCache = adapter.getInt("remote_ping_cache", remotePingCache);
        playerLimit = adapter.getInt("player_limit", playerLimit);
        serverConnectTimeout = adapter.getInt("server_connect_timeout", serverConnectTimeout);
        remotePingTimeout = adapter.getInt("remote_ping_timeout", remotePingTimeout);
        throttle = adapter.getInt("connection_throttle", throttle);
        throttleLimit = adapter.getInt("connection_throttle_limit", throttleLimit);
        ipForward = adapter.getBoolean("ip_forward", ipForward);
        compressionThreshold = adapter.getInt("network_compression_threshold", compressionThreshold);
        disabledCommands = new ArrayList<>((Collection<String>) adapter.getList("disabled_commands", Collections.emptyList()));
        // An empty listener list is kept in this stub, while BungeeCord's load stops with an error
        // when no listeners are defined.
        listeners = adapter.getListeners();
        loadServers(adapter, false);
    }

    /**
     * Reads the servers from the adapter in place of the ones known; with reload, loads the adapter
     * (config.yml) again first.
     */
    public void loadServers(ConfigurationAdapter adapter, boolean reload) {
        if (reload) {
            adapter.load();
        }
        Map<String, ServerInfo> loaded = new CaseInsensitiveMap<>(adapter.getServers());
        servers = loaded;
        if (reload) {
            ProxyServer.getInstance().getLogger().log(Level.INFO, "Reloaded {0} servers", loaded.size());
        }
    }

    /**
     * Looks the server addresses up again, for servers whose name now points elsewhere.
     */
    public void updateServerIPs() {
        Map<String, ServerInfo> updated = new CaseInsensitiveMap<>();
        for (ServerInfo info : servers.values()) {
            InetSocketAddress address = info.getAddress();
            updated.put(info.getName(), ProxyServer.getInstance().constructServerInfo(info.getName(),
                    Util.getAddr(address.getHostString() + ":" + address.getPort()), info.getMotd(), info.isRestricted()));
        }
        servers = updated;
    }

    public List<ListenerInfo> getListenersList() {
        return new ArrayList<>(listeners);
    }

    /**
     * The server icon, read once from the file the settings name (SERVER_ICON_NAME) when first
     * asked for; null without one.
     */
    public Favicon getFaviconObject() {
        if (!faviconRead) {
            faviconRead = true;
            File icon = new File(ConfigSettings.IMP.SERVER_ICON_NAME);
            if (icon.isFile()) {
                try {
                    faviconObject = Favicon.create(ImageIO.read(icon));
                } catch (IOException | IllegalArgumentException ex) {
                    ProxyServer.getInstance().getLogger().log(Level.WARNING, "Could not load server icon", ex);
                }
            }
        }
        return faviconObject;
    }

    @Override
    public String getFavicon() {
        Favicon favicon = getFaviconObject();
        return favicon == null ? null : favicon.getEncoded();
    }
}
