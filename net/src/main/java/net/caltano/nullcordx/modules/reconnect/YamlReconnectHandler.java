package net.caltano.nullcordx.modules.reconnect;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.md_5.bungee.api.AbstractReconnectHandler;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Keeps each player's last server, by unique id, in NullCordX/locations.yml; the file is written
 * whenever a player leaves.
 */
public class YamlReconnectHandler extends AbstractReconnectHandler {

    private final File file;
    private final ConfigurationProvider provider;
    private final Configuration locations;

    public YamlReconnectHandler() {
        this(new File("NullCordX", "locations.yml"), ConfigurationProvider.getProvider(YamlConfiguration.class));
    }

    /**
     * A missing file starts an empty store. A file that exists but cannot be read makes
     * construction fail with UncheckedIOException.
     */
    protected YamlReconnectHandler(File file, ConfigurationProvider provider) {
        this.file = file;
        this.provider = provider;
        try {
            this.locations = file.exists() ? provider.load(file) : new Configuration();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected ServerInfo getStoredServer(ProxiedPlayer player) {
        String server;
        // Every access to locations synchronizes on it, so a save never runs while an entry is
        // being changed.
        synchronized (this.locations) {
            // The key is the player's unique id as a string, so a change of name keeps the entry.
            server = this.locations.getString(player.getUniqueId().toString(), null);
        }
        return server == null ? null : ProxyServer.getInstance().getServerInfo(server);
    }

    @Override
    public void setServer(ProxiedPlayer player) {
        // A server set through setReconnectServer wins over the one the player leaves from.
        ServerInfo server = player.getReconnectServer() != null ? player.getReconnectServer()
                : player.getServer() == null ? null : player.getServer().getInfo();
        // When a player leaves before reaching any server and has no reconnect server set, his
        // stored entry stays unchanged.
        if (server == null) {
            return;
        }
        synchronized (this.locations) {
            this.locations.set(player.getUniqueId().toString(), server.getName());
        }
        // Each departure writes the whole file.
        save();
    }

    @Override
    public void save() {
        try {
            synchronized (this.locations) {
                // The folder is created on every save, because the store may have started without
                // the file or its folder.
                File parent = this.file.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                this.provider.save(this.locations, this.file);
            }
        } catch (IOException e) {
            // A failed save is only logged. The entries stay in memory and are written on the next
            // save.
            ProxyServer.getInstance().getLogger().warning("Could not save reconnect locations to " + this.file + ": " + e);
        }
    }

    @Override
    public void close() {
        save();
    }
}
