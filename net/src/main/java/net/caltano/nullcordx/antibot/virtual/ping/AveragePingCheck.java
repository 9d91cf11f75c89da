/*
 * Gathers ping samples for one check into two running averages, one for the main ping and one for
 * a second ping, and reports them when a check stage completes. Each on...Received hook only
 * accumulates a sample and returns null, so it never yields a per-sample value. The
 * onlyOnFullCheck flag decides which completion hook builds the PingResult and which returns null.
 * The getters, reset and toDisplayString read the same two AveragePingData objects.
 */
package net.caltano.nullcordx.antibot.virtual.ping;

import lombok.Data;

@Data
public class AveragePingCheck implements PingCheck {

    /**
     * When true, the averages are reported only from onFullCheckCompleted; when false, only from
     * onSingleCheckCompleted.
     */
    private final boolean onlyOnFullCheck;
    private final AveragePingData averagePingData = new AveragePingData();

    /**
     * Stays null until the first second-ping sample arrives, so a null here means that no second
     * ping was ever received.
     */
    private AveragePingData averageSecondPing = null;

    @Override
    public Long onPingReceived(long ping) {
        averagePingData.addPing(ping);
        return null;
    }

    @Override
    public Long onSecondPingReceived(long ping) {
        if (averageSecondPing == null) {
            averageSecondPing = new AveragePingData();
        }
        averageSecondPing.addPing(ping);
        return null;
    }

    @Override
    public PingResult onSingleCheckCompleted() {
        if (!onlyOnFullCheck) {
            // Samples of 40 and 60 average to 100 / 2 = 50; with no second ping the result is (50,
            // null).
            return new PingResult(averagePingData.calculateAveragePing(), averageSecondPing != null ? averageSecondPing.calculateAveragePing() : null);
        }
        return null;
    }

    @Override
    public PingResult onFullCheckCompleted() {
        if (onlyOnFullCheck) {
            return new PingResult(averagePingData.calculateAveragePing(), averageSecondPing != null ? averageSecondPing.calculateAveragePing() : null);
        }
        return null;
    }

    @Override
    public long getCurrentPing() {
        return averagePingData.calculateAveragePing();
    }

    @Override
    public long getSecondPing() {
        if (averageSecondPing == null) {
            return 0L;
        }
        return averageSecondPing.calculateAveragePing();
    }

    @Override
    public void reset() {
        averagePingData.reset();
        if (averageSecondPing != null) {
            averageSecondPing.reset();
        }
    }

    @Override
    public String toDisplayString() {
        // Returns null until a main ping has been added, so no text shows for an empty check.
        if (averagePingData.getReceivedCount() == 0) {
            return null;
        }
        // Main average 50 with second-ping average 30 gives "50~30"; with no second ping it gives
        // "50".
        return averagePingData.calculateAveragePing() + (averageSecondPing != null ? "~" + averageSecondPing.calculateAveragePing() : "");
    }
}
