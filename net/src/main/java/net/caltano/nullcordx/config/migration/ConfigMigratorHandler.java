package net.caltano.nullcordx.config.migration;

import java.nio.file.Path;

public interface ConfigMigratorHandler {

    /**
     * Version this handler upgrades from; used as its key in MigrationData.
     */
    int getTargetVersion();

    /**
     * Migrates config from target version to (target version + 1).
     * Migrator should write a new config after all.
     *
     * @param path location of configuration file.
     */
    void migrate(Path path);
}
