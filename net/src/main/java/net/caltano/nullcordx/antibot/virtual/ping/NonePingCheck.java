/*
 * Ping check that ignores every sample: hooks and completion callbacks return null, the getters
 * return 0, and reset does nothing.
 */
package net.caltano.nullcordx.antibot.virtual.ping;

public class NonePingCheck implements PingCheck {

    /**
     * The class holds no state, so one shared instance can serve every caller.
     */
    public static final NonePingCheck INSTANCE = new NonePingCheck();

    @Override
    public Long onPingReceived(long ping) {
        return null;
    }

    @Override
    public Long onSecondPingReceived(long ping) {
        return null;
    }

    @Override
    public PingResult onSingleCheckCompleted() {
        return null;
    }

    @Override
    public PingResult onFullCheckCompleted() {
        return null;
    }

    @Override
    public long getCurrentPing() {
        return 0;
    }

    @Override
    public long getSecondPing() {
        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public String toDisplayString() {
        return null;
    }

}
