package net.caltano.nullcordx.api.antibot;

import net.md_5.bungee.api.connection.PendingConnection;
import net.caltano.nullcordx.api.checking.AntiBotCheckResult;

/**
 * Decides per connection whether anti-bot checks apply; a custom handler can be installed to take
 * part in that decision, read back through the getter below.
 */
public interface AntiBotManager {

    /**
     * check if this connection need check on AntiBot or not
     * @param pc PendingConnection
     * @return CheckResult
     */
    AntiBotCheckResult isNeedCheck(PendingConnection pc);

    /**
     * set custom check handler
     * @param customNeedCheckHandler the handler
     * @see CustomNeedCheckHandler
     */
    void setCustomNeedCheckHandler(CustomNeedCheckHandler customNeedCheckHandler);

    /**
     * get current custom check handler
     * @return the handler
     */
    CustomNeedCheckHandler getCustomNeedCheckHandler();

}
