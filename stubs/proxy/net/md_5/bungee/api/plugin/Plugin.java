// Stand-in for the host proxy: the served Plugin with the proxy's change that its
// (ProxyServer, PluginDescription) constructor sets the plugin up, as the built-in modules
// (net.caltano.nullcordx.modules.*) are made that way, outside any plugin class loader.
package net.md_5.bungee.api.plugin;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;

public class Plugin {

    private ProxyServer proxy;
    private PluginDescription description;
    private Logger logger;

    /**
     * A plugin loaded from a jar: its class loader hands it the proxy and its description.
     */
    public Plugin() {
        ClassLoader loader = getClass().getClassLoader();
        Preconditions.checkState(loader instanceof PluginClassloader, "Plugin requires " + PluginClassloader.class.getName());
        ((PluginClassloader) loader).init(this);
    }

    protected Plugin(ProxyServer proxy, PluginDescription description) {
        // Unlike BungeeCord, this skips the check that the class loader is not a
        // PluginClassloader.
        init(proxy, description);
    }

    final void init(ProxyServer proxy, PluginDescription description) {
        this.proxy = proxy;
        this.description = description;
        this.logger = new PluginLogger(this);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final File getDataFolder() {
        return new File(getProxy().getPluginsFolder(), getDescription().getName());
    }

    public PluginDescription getDescription() {
        return this.description;
    }

    public ProxyServer getProxy() {
        return this.proxy;
    }

    public Logger getLogger() {
        return this.logger;
    }
}
