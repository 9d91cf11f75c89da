// Stand-in for the host proxy: the base of the proxy's configuration adapter. The project's
// CustomYamlConfig supplies every value, so the stand-in holds only what it builds on.
package net.md_5.bungee.conf;

import net.md_5.bungee.api.config.ConfigurationAdapter;

/**
 * Abstract and empty in this stub, unlike BungeeCord's YamlConfig, which reads config.yml itself.
 */
public abstract class YamlConfig implements ConfigurationAdapter {

    /**
     * Which players a listener's tab list shows.
     */
    public enum DefaultTabList {
        GLOBAL, GLOBAL_PING, SERVER
    }
}
