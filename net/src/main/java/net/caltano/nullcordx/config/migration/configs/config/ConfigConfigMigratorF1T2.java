/*
 * Turns a main config from layout 1 into layout 2. The top-level compression level moves into
 * PERFORMANCE.COMPRESSION.NETWORK.LEVEL, the version is stamped as 2, and the file is overwritten.
 */
package net.caltano.nullcordx.config.migration.configs.config;

import java.nio.file.Path;

import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.migration.ConfigMigratorHandler;

public class ConfigConfigMigratorF1T2 implements ConfigMigratorHandler {

    @Override
    public int getTargetVersion() {
        return 1;
    }

    @Override
    public void migrate(Path path) {
        ConfigSettingsV1 oldSettings = new ConfigSettingsV1();
        oldSettings.load(path);

        ConfigSettings newSettings = new ConfigSettings();
        newSettings.load(path);

        newSettings.PERFORMANCE.COMPRESSION.NETWORK.LEVEL = oldSettings.PERFORMANCE.COMPRESSION_LEVEL;
        newSettings.CONFIG_VERSION = 2;

        newSettings.save(path);
    }
}
