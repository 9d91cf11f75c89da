package net.caltano.nullcordx.config;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.config.migration.ConfigMigration;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.language.object.YamlSerializable;

/**
 * A settings file whose no-argument reload migrates an old layout first and, when the file cannot
 * be read, logs the failure and keeps the current values instead of stopping the proxy.
 */
public class SafeYamlSerializable extends YamlSerializable {

    private final Path pathLocation;
    /**
     * Used until setLogger replaces it.
     */
    private Logger logger = Logger.getLogger("NullCordX");

    public SafeYamlSerializable(Path pathLocation, SerializerConfig config) {
        super(pathLocation, config);
        this.pathLocation = pathLocation;
    }

    public SafeYamlSerializable(SerializerConfig config) {
        this(null, config);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Path getPathLocation() {
        return this.pathLocation;
    }

    /**
     * Migration runs before reading so the file is read in its newest layout; an exception from
     * either step is caught here, so a bad file never aborts a reload.
     */
    @Override
    public void reload() {
        try {
            if (ConfigMigration.hasMigrator(this.getClass())) {
                ConfigMigration.checkAndMigrate(this.logger, this);
            }
            this.reload(this.pathLocation);
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Failed to load " + this.pathLocation + ", keeping the current values", e);
        }
    }
}
