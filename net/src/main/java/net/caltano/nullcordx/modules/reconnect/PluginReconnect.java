package net.caltano.nullcordx.modules.reconnect;

import java.util.Collections;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Built-in module: installs the reconnect handler that keeps each player's last server, and
 * takes it out again when disabled.
 */
public class PluginReconnect extends Plugin {

    private final ReconnectHandler reconnectHandler;

    /**
     * This module owns the handler: it closes the handler when the module is disabled.
     */
    public PluginReconnect(ProxyServer proxy, ReconnectHandler reconnectHandler) {
        super(proxy, new PluginDescription("reconnect", PluginReconnect.class.getName(), null, null,
                Collections.emptySet(), Collections.emptySet(), null, null, Collections.emptyList()));
        this.reconnectHandler = reconnectHandler;
    }

    @Override
    public void onEnable() {
        getProxy().setReconnectHandler(this.reconnectHandler);
    }

    @Override
    public void onDisable() {
        // Closing saves the locations before the handler is taken out.
        this.reconnectHandler.close();
        // The proxy's handler is cleared only while it is still this one, so a handler set later
        // by others stays in place.
        if (getProxy().getReconnectHandler() == this.reconnectHandler) {
            getProxy().setReconnectHandler(null);
        }
    }
}
