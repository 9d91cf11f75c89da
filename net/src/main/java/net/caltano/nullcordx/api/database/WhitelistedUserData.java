package net.caltano.nullcordx.api.database;

import lombok.Data;

/**
 * A whitelisted player and when he was added. Whitelists sort by name.
 */
@Data
public class WhitelistedUserData implements Comparable<WhitelistedUserData> {

    private final String name;
    private final long timeAdded;

    @Override
    public int compareTo(WhitelistedUserData other) {
        // Case-sensitive, so "Bob" sorts before "alice"; timeAdded plays no part.
        return this.name.compareTo(other.name);
    }
}
