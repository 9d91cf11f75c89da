/*
 * Lists the outcomes of a proxy lookup, each pairing whether the connection may pass with whether
 * a cached result of that kind should be looked up again; for example, ERROR blocks and retries,
 * while ERROR_BUT_ALLOWED lets the connection through yet still retries.
 */
package net.caltano.nullcordx.api.antibot.antiproxy;

public enum ProxyResult {

    DETECTED(false, false),
    ALLOWED(true, false),
    ALREADY_CHECKING(false, true),
    IGNORED(true, false),
    LOCAL_ADDRESS(true, false),
    ERROR(false, true),
    ERROR_BUT_ALLOWED(true, true),
    NONE(true, true),
    ;

    private final boolean allowed;
    private final boolean checkAgainIfCached;

    ProxyResult(boolean allowed, boolean checkAgainIfCached) {
        this.allowed = allowed;
        this.checkAgainIfCached = checkAgainIfCached;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isCheckAgainIfCached() {
        return checkAgainIfCached;
    }

    @Override
    public String toString() {
        return "ProxyResult." + name() + "(allowed=" + isAllowed() + ", checkAgainIfCached=" + isCheckAgainIfCached() + ")";
    }
}
