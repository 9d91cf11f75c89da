/*
 * Outcomes of a database lookup, each flagged by whether a cached result of that kind should be
 * looked up again; only SUCCESSFULLY, IGNORED and LOCAL_ADDRESS are kept as final.
 */
package net.caltano.nullcordx.api.antibot.maxmind;

public enum MaxMindResult {

    SUCCESSFULLY(false),
    ALREADY_CHECKING(true),
    IGNORED(false),
    LOCAL_ADDRESS(false),
    ERROR(true),
    NONE(true),
    ;

    private final boolean checkAgainIfCached;

    MaxMindResult(boolean checkAgainIfCached) {
        this.checkAgainIfCached = checkAgainIfCached;
    }

    public boolean isCheckAgainIfCached() {
        return checkAgainIfCached;
    }

    @Override
    public String toString() {
        return "MaxMindResult." + name() + "(checkAgainIfCached=" + isCheckAgainIfCached() + ")";
    }
}
