/*
 * Holds one config class's latest version and its step handlers, indexed by the version each
 * handler migrates from. The int versions from the constructor and getTargetVersion are widened to
 * the long keys that checkAndMigrate looks up.
 */
package net.caltano.nullcordx.config.migration;

import net.caltano.nullcordx.libs.unimi.dsi.fastutil.longs.Long2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class MigrationData {
    private final Long2ObjectMap<ConfigMigratorHandler> migrators;
    private final int maxVersion;

    public MigrationData(int maxVersion, ConfigMigratorHandler... handlers) {
        this.maxVersion = maxVersion;

        Long2ObjectMap<ConfigMigratorHandler> migrators = new Long2ObjectOpenHashMap<>();
        for (ConfigMigratorHandler handler : handlers) {
            // If two handlers report the same target version, the later one replaces the earlier.
            migrators.put(handler.getTargetVersion(), handler);
        }

        this.migrators = migrators;
    }

    public Long2ObjectMap<ConfigMigratorHandler> getMigrators() {
        return this.migrators;
    }

    public int getMaxVersion() {
        return this.maxVersion;
    }
}
