/*
 * Keeps a running sum and count of ping samples and derives their mean on demand, so no single
 * sample is stored.
 */
package net.caltano.nullcordx.antibot.virtual.ping;

import lombok.Data;

@Data
public class AveragePingData {

    private long totalPing;
    private int receivedCount;

    public AveragePingData() {
        this.totalPing = 0L;
        this.receivedCount = 0;
    }

    public void addPing(long ping) {
        this.totalPing += ping;
        this.receivedCount++;
    }

    public long calculateAveragePing() {
        // Returns 0 when nothing has been added, which also prevents dividing by zero. A
        // non-positive total also gives 0.
        if (this.totalPing <= 0 || this.receivedCount <= 0) {
            return 0L;
        }
        // Integer division drops the fraction, so 101 / 2 gives 50.
        return this.totalPing / this.receivedCount;
    }

    public void reset() {
        this.totalPing = 0L;
        this.receivedCount = 0;
    }

    @Override
    public String toString() {
        return "AveragePingData{" +
                "totalPing=" + totalPing +
                ", receivedCount=" + receivedCount +
                ", average=" + calculateAveragePing() +
                '}';
    }
}
