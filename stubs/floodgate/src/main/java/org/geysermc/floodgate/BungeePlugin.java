// Stand-in for the Floodgate plugin (org.geysermc.floodgate), which is not served; see the README.
package org.geysermc.floodgate;

import net.md_5.bungee.api.plugin.Plugin;

import org.geysermc.floodgate.listener.BungeeListener;

/**
 * Stand-in for the Floodgate proxy plugin (not served), with only what the bridge plugin uses:
 * when enabled it registers its BungeeListener, which holds the channel attribute key.
 */
public class BungeePlugin extends Plugin {

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerListener(this, new BungeeListener());
    }
}
