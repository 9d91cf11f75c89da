// Stand-in for the host proxy: the served ProxyServer with the proxy's additions, the project's
// instance and the messages in a player's language.
package net.md_5.bungee.api;

import com.google.common.base.Preconditions;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;

public abstract class ProxyServer {

    private static ProxyServer instance;

    public static void setInstance(ProxyServer instance) {
        Preconditions.checkNotNull(instance, "instance");
        Preconditions.checkArgument(ProxyServer.instance == null, "Instance already set");
        ProxyServer.instance = instance;
    }

    public static ProxyServer getInstance() {
        return instance;
    }

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getTranslation(String name, Object... args);

    /**
     * The proxy's message of that name in the default language.
     */
    public abstract ReadyComponentMessage getTranslationComponent(String name);

    /**
     * The proxy's message of that name in the given language.
     */
    public abstract ReadyComponentMessage getTranslationComponent(String name, LanguageType languageType);

    /**
     * The running instance of the project.
     */
    public abstract NullCordX getNullCordX();

    public abstract Logger getLogger();

    public abstract Collection<ProxiedPlayer> getPlayers();

    public abstract ProxiedPlayer getPlayer(String name);

    public abstract ProxiedPlayer getPlayer(UUID uuid);

    public abstract Map<String, ServerInfo> getServers();

    public abstract ServerInfo getServerInfo(String name);

    public abstract PluginManager getPluginManager();

    public abstract ConfigurationAdapter getConfigurationAdapter();

    public abstract void setConfigurationAdapter(ConfigurationAdapter adapter);

    public abstract ReconnectHandler getReconnectHandler();

    public abstract void setReconnectHandler(ReconnectHandler handler);

    public abstract void stop();

    public abstract void stop(String reason);

    public abstract void registerChannel(String channel);

    public abstract void unregisterChannel(String channel);

    public abstract Collection<String> getChannels();

    public abstract String getGameVersion();

    public abstract int getProtocolVersion();

    public abstract ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted);

    public abstract ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted);

    public abstract CommandSender getConsole();

    public abstract File getPluginsFolder();

    public abstract TaskScheduler getScheduler();

    public abstract int getOnlineCount();

    public abstract void broadcast(String message);

    public abstract void broadcast(BaseComponent... message);

    public abstract void broadcast(BaseComponent message);

    public abstract Collection<String> getDisabledCommands();

    public abstract ProxyConfig getConfig();

    public abstract Collection<ProxiedPlayer> matchPlayer(String match);

    public abstract Title createTitle();
}
