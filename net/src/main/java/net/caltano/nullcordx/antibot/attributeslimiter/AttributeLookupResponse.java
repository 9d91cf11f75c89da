/*
 * Callback that the limiter polls first, then notifies from a pool thread.
 */
package net.caltano.nullcordx.antibot.attributeslimiter;

public interface AttributeLookupResponse {

    boolean canExecute();

    void onExecute(AttributeResponse attributeResponse);
}
