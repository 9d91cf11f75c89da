/*
 * Reads a config file through a bare settings class whose only field is CONFIG_VERSION. This lets
 * the version be learned without binding the file to any particular settings layout.
 */
package net.caltano.nullcordx.config.migration.configs;

import java.nio.file.Path;

import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

public class DummyVersionSettings extends SafeYamlSerializable {
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder().setLogMissingFields(false).build();

    public DummyVersionSettings(Path path) {
        super(path, CONFIG);
    }

    public long CONFIG_VERSION = 0;
}
