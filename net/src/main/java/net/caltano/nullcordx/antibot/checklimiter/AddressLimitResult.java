/*
 * Lists the possible outcomes of the per-address check limiter, and prints each one with its enum
 * name as a prefix.
 */
package net.caltano.nullcordx.antibot.checklimiter;

public enum AddressLimitResult {
    ALLOW,
    MANY_SAME_NICKNAMES,
    MANY_DIFFERENT_NICKNAMES;

    @Override
    public String toString() {
        return "AddressLimitResult." + name();
    }
}
