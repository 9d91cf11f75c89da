package net.caltano.nullcordx.modules.reconnect;

import java.io.File;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.JsonConfiguration;

/**
 * The same store as YamlReconnectHandler, kept as JSON in NullCordX/locations.json.
 */
public class JsonReconnectHandler extends YamlReconnectHandler {

    /**
     * Only the file and the format differ from the YAML store; entries in locations.yml are not
     * read here.
     */
    public JsonReconnectHandler() {
        super(new File("NullCordX", "locations.json"), ConfigurationProvider.getProvider(JsonConfiguration.class));
    }
}
