package net.caltano.nullcordx.api.antibot;

import net.md_5.bungee.api.connection.PendingConnection;
import net.caltano.nullcordx.api.checking.AntiBotCheckResult;

/**
 * Single-method hook, so a lambda taking the pending connection and returning a check result can
 * be installed as the handler.
 */
@FunctionalInterface
public interface CustomNeedCheckHandler {

    /**
     * check if this connection need check or no
     * @param pc will check
     * @return AntiBotCheckResult
     */
    AntiBotCheckResult isNeedCheck(PendingConnection pc);

}
