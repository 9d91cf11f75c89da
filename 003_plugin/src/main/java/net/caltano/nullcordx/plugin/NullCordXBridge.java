/*
 * Runs as a BungeeCord plugin that, on enable, first tries to register a Floodgate-based player
 * detector and then creates a Metrics instance under a fixed plugin ID. A failed hook is only
 * logged, so metrics still load without Floodgate.
 */
package net.caltano.nullcordx.plugin;

import net.md_5.bungee.api.plugin.Plugin;
import net.caltano.nullcordx.plugin.geyser.BridgedFloodgateDetector;

public class NullCordXBridge extends Plugin {

    private Metrics metrics = null;
    private static final int PLUGIN_ID = 15159;

    @Override
    public void onEnable() {
        loadGeyserHook();
        loadMetrics();

        this.getLogger().info("Plugin successfully loaded!");
    }

    @Override
    public void onDisable() {
        this.getLogger().info("Plugin successfully unloaded!");
    }

    private void loadGeyserHook() {
        try {
            BridgedFloodgateDetector.init(this);
        } catch (Throwable ex) {
            getLogger().info("Failed to find a Floodgate. It seems the Floodgate has not been found.");
        }
    }

    private void loadMetrics() {
        // This guard stops a repeated enable from building a second Metrics instance.
        if (this.metrics != null) {
            return;
        }
        this.metrics = new Metrics(this, PLUGIN_ID);
    }
}
