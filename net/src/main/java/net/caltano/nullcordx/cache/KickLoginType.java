/*
 * Declares ten fixed constants; reordering them changes their ordinals and compareTo results.
 */
package net.caltano.nullcordx.cache;

public enum KickLoginType {
    MANY_CHECKS,
    COUNTRY,
    PING,
    ALREADY_CONNECTED,
    NAME_INVALID,
    NAME_TOO_LONG,
    OUTDATED_SERVER,
    OUTDATED_CLIENT,
    PROXY_FULL,
    BLACKLISTED_USERNAME
}
