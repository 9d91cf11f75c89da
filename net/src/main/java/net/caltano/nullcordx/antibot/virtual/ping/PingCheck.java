/*
 * Contract for a ping check. Per-sample hooks may return a value, completion hooks may return a
 * PingResult, and reset clears collected data.
 */
package net.caltano.nullcordx.antibot.virtual.ping;

public interface PingCheck {
    Long onPingReceived(long ping);

    Long onSecondPingReceived(long ping);

    PingResult onSingleCheckCompleted();

    PingResult onFullCheckCompleted();

    long getCurrentPing();

    long getSecondPing();

    void reset();

    String toDisplayString();
}
