/*
 * Callback for asynchronous nickname pattern lookups.
 */
package net.caltano.nullcordx.antibot.nicknamelimiter;

public interface NicknameLookupResponse {
    boolean canExecute();
    void onExecute(boolean result);
}
