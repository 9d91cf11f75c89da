/*
 * Brings an on-disk config file up to the newest layout its class has registered, one version step
 * at a time. The static block fills MIGRATORS, keyed by config class, before any call.
 * checkAndMigrate reads only the stored version number through DummyVersionSettings. It then runs
 * each step's handler in ascending order on the same path. Each handler rewrites the file, so the
 * next step reads the previous step's output.
 */
package net.caltano.nullcordx.config.migration;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.migration.configs.DummyVersionSettings;
import net.caltano.nullcordx.config.migration.configs.antibot.AntibotConfigMigratorF1T2;
import net.caltano.nullcordx.config.migration.configs.captcha.CaptchaConfigMigratorF1T2;
import net.caltano.nullcordx.config.migration.configs.config.ConfigConfigMigratorF1T2;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.longs.Long2ObjectMap;

public class ConfigMigration {
    /**
     * Keyed by exact runtime class, so a subclass of a registered settings class finds no entry.
     */
    private static final Map<Class<? extends SafeYamlSerializable>, MigrationData> MIGRATORS = new HashMap<>();

    public static void checkAndMigrate(Logger logger, SafeYamlSerializable config) {
        @SuppressWarnings("unchecked")
        Class<? extends SafeYamlSerializable> clazz = (Class<? extends SafeYamlSerializable>) config.getClass();
        // A missing entry is logged at SEVERE and the file is left untouched, not treated as
        // already current.
        MigrationData migrationData = MIGRATORS.get(clazz);
        if (migrationData == null) {
            logger.log(Level.SEVERE, "Migration data is not found for config class " + clazz.getSimpleName());
            return;
        }

        Path path = config.getPathLocation();
        DummyVersionSettings dummyVersionSettings = new DummyVersionSettings(path);
        dummyVersionSettings.load();

        long maxVersion = migrationData.getMaxVersion();
        long currentVersion = dummyVersionSettings.CONFIG_VERSION;

        // Versions of 0 or less, which include the field's initial value, are skipped, as are
        // files already at or past maxVersion. For example, current 1 with max 2 runs a single
        // step.
        if (currentVersion <= 0 || currentVersion >= maxVersion) {
            return;
        }

        logger.log(Level.WARNING, "Old version of " + clazz.getSimpleName() + " configuration detected. Current version " + currentVersion + ". Latest version: " + maxVersion);

        Long2ObjectMap<ConfigMigratorHandler> handlers = migrationData.getMigrators();
        // Each step i looks up the handler whose target version is i and moves the file to i + 1.
        // For example, from 1 to max 3 it uses handlers 1 and 2.
        for (long i = currentVersion; i < maxVersion; i++) {
            ConfigMigratorHandler handler = handlers.get(i);
            if (handler == null) {
                logger.log(Level.SEVERE, "Migration handler for version " + i + " is not found for config class " + clazz.getSimpleName());
                // A gap is logged and the loop goes on to the next version.
                continue;
            }

            logger.log(Level.WARNING, "Migrating the " + clazz.getSimpleName() + " configuration from version " + i + " to version " + (i + 1) + "...");
            handler.migrate(path);
        }

        logger.log(Level.WARNING, "Migration completed successfully for configuration " + clazz.getSimpleName() + "!");
    }

    /**
     * Lets callers test whether checkAndMigrate would find migration data for a class.
     */
    public static boolean hasMigrator(Class<? extends SafeYamlSerializable> clazz) {
        return MIGRATORS.containsKey(clazz);
    }

    static {
        // Each of the three classes currently has latest version 2 and one step handler registered
        // for version 1.
        MIGRATORS.put(AntibotSettings.class, new MigrationData(
                2,
                new AntibotConfigMigratorF1T2()
        ));
        MIGRATORS.put(CaptchaSettings.class, new MigrationData(
                2,
                new CaptchaConfigMigratorF1T2()
        ));
        MIGRATORS.put(ConfigSettings.class, new MigrationData(
                2,
                new ConfigConfigMigratorF1T2()
        ));
    }
}
