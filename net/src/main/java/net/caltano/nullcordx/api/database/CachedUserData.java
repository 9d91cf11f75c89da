package net.caltano.nullcordx.api.database;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Represents cached user data with username, IP, check timestamps, and join permission state.
 */
@Data
@AllArgsConstructor
public class CachedUserData {

    /**
     * Only the name is final; the IP, check times and join flag can be changed on the cached
     * entry.
     */
    private final String name;
    private String ip;
    private long lastCheck, lastJoin;
    private boolean allowJoin;
}
