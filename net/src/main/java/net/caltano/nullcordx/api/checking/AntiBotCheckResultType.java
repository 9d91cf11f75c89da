/*
 * Fixed set of check decisions, each pairing whether a check is required with a fixed explanation
 * message.
 */
package net.caltano.nullcordx.api.checking;

public enum AntiBotCheckResultType implements AntiBotCheckResult {
    /**
     * Only ALWAYS_DENY, FIRST_JOIN and CHANGED_IP set needCheck to true; every other constant lets
     * the player through without a check.
     */
    ALWAYS_DENY(true, "Force check enabled and player rejoined."),
    ALWAYS_ALLOW(false, "Force check enabled and player already pass check."),
    FIRST_JOIN(true, "The player joined for the first time or his cache was expired"),
    ALLOWED_DUE_TO_MODE(false, "The player does not require verification until a bot attack is detected"),
    CHANGED_IP(true, "The player who was in the cache changed the ip address"),
    WHITELISTED(false, "The player is whitelisted"),
    IGNORED_IP(false, "Ip address is ignored"),
    NONE(false, "The player cached and does not need any check at the moment"),
    DISABLED(false, "Check is disabled by configuration");

    private final boolean needCheck;
    private final String message;

    AntiBotCheckResultType(boolean needCheck, String message) {
        this.needCheck = needCheck;
        this.message = message;
    }

    @Override
    public boolean isNeedCheck() {
        return this.needCheck;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // Prints the constant name plus both fields, e.g.
        // AntiBotCheckResultType.NONE(needCheck=false, message=...).
        return "AntiBotCheckResultType." + this.name() + "(needCheck=" + this.isNeedCheck() + ", message=" + this.getMessage() + ")";
    }
}
