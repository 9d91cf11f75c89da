/*
 * Declares nine fixed constants, whose ordinals follow their declaration order.
 */
package net.caltano.nullcordx.cache;

public enum KickGameType {
    FAILED_CAPTCHA,
    FAILED_FALLING,
    TIMED_OUT,
    COUNTRY,
    BIG_PACKET,
    TO_MANY_PACKETS,
    PING,
    RELOADING,
    SUCCESSFULLY
}
