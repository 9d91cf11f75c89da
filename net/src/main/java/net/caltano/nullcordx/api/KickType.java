/*
 * Constants naming kick reasons, grouped by blank lines into location, connection, name, version,
 * capacity, blacklist, check-failure and traffic groups, followed by RELOADING and SUCCESSFULLY.
 */
package net.caltano.nullcordx.api;

public enum KickType {

    MANY_CHECKS_SAME,
    MANY_CHECKS_DIFFERENT,

    COUNTRY,
    ASN,

    PROXY,
    ALREADY_CHECKING,
    CHECKING_ERROR,
    DIRECT_CONNECTION,
    ALREADY_CONNECTED,

    NAME_INVALID,
    NAME_TOO_LONG,

    OUTDATED_SERVER,
    OUTDATED_CLIENT,

    PROXY_FULL,

    BLACKLISTED_USERNAME,
    BLACKLISTED_BRAND,

    FAILED_CAPTCHA,
    FAILED_FALLING,
    FAILED_CHECK,
    TIMED_OUT,

    BIG_PACKET,
    TO_MANY_PACKETS,
    PING,
    RELOADING,
    SUCCESSFULLY
}
