/*
 * Outcome of deciding whether a joining player must be checked, with a readable reason.
 */
package net.caltano.nullcordx.api.checking;

public interface AntiBotCheckResult {

    boolean isNeedCheck();

    String getMessage();

}
