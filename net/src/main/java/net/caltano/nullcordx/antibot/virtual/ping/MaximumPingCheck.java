/*
 * Keeps only the most recent main and second ping. Each hook stores the sample and also returns
 * it. Neither completion hook produces a PingResult, so callers get values from the getters or the
 * returned samples.
 */
package net.caltano.nullcordx.antibot.virtual.ping;

import lombok.Data;

@Data
public class MaximumPingCheck implements PingCheck {

    private long currentPing;
    /**
     * Boxed so that null can mean no second ping yet; getSecondPing turns that into 0.
     */
    private Long secondPing;
    /**
     * Set by the first main ping and read only by toDisplayString. It lets a real ping of 0 still
     * be displayed.
     */
    private boolean received;

    public MaximumPingCheck() {
        this.currentPing = 0L;
        this.secondPing = null;
        this.received = false;
    }

    @Override
    public Long onPingReceived(long ping) {
        // Each new sample overwrites the previous one, so only the latest value is kept.
        this.received = true;
        this.currentPing = ping;
        return ping;
    }

    @Override
    public Long onSecondPingReceived(long ping) {
        this.secondPing = ping;
        return ping;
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
        return this.currentPing;
    }

    @Override
    public long getSecondPing() {
        if (this.secondPing == null) return 0L;
        return this.secondPing;
    }

    @Override
    public void reset() {
        this.currentPing = 0L;
        this.secondPing = null;
    }

    @Override
    public String toDisplayString() {
        if (!this.received) return null;
        return this.currentPing + (this.secondPing != null ? "~" + this.secondPing : "");
    }
}
