/*
 * Counts channel traffic as per-second rates and as running totals, each for read and write bytes
 * and packets. Each addChannel call records one packet and its byte count into both the rate and
 * the total. handle must run on a regular schedule: each call publishes what was gathered since
 * the last call as the current rate. The rate getters are therefore per-second figures only if
 * that schedule is once a second. reset clears rates, peaks and totals together.
 */
package net.caltano.nullcordx.statistics;

import java.util.concurrent.atomic.LongAdder;

import net.caltano.nullcordx.api.NetworkStatistics;

public class NetworkStatisticsImpl implements NetworkStatistics {

    private final PerSecondStatistics readBytesPerSecond = new PerSecondStatistics();
    private final PerSecondStatistics writeBytesPerSecond = new PerSecondStatistics();
    private final PerSecondStatistics readPacketPerSecond = new PerSecondStatistics();
    private final PerSecondStatistics writePacketPerSecond = new PerSecondStatistics();
    private final LongAdder totalReadBytes = new LongAdder();
    private final LongAdder totalWriteBytes = new LongAdder();
    private final LongAdder totalReadPackets = new LongAdder();
    private final LongAdder totalWritePackets = new LongAdder();

    /**
     * Example: a 512-byte read adds 1 to both packet counters and 512 to both byte counters.
     */
    public void addChannelReadPerSecond(long bytes) {
        this.readPacketPerSecond.increment();
        this.totalReadPackets.increment();
        this.readBytesPerSecond.increment(bytes);
        this.totalReadBytes.add(bytes);
    }

    public void addChannelWritePerSecond(long bytes) {
        this.writePacketPerSecond.increment();
        this.totalWritePackets.increment();
        this.writeBytesPerSecond.increment(bytes);
        this.totalWriteBytes.add(bytes);
    }

    /**
     * Each of the four rates is rolled in its own call.
     */
    public void handle() {
        this.readBytesPerSecond.handle();
        this.writeBytesPerSecond.handle();
        this.readPacketPerSecond.handle();
        this.writePacketPerSecond.handle();
    }

    public void reset() {
        this.readBytesPerSecond.reset();
        this.writeBytesPerSecond.reset();
        this.readPacketPerSecond.reset();
        this.writePacketPerSecond.reset();
        this.totalReadBytes.reset();
        this.totalWriteBytes.reset();
        this.totalReadPackets.reset();
        this.totalWritePackets.reset();
    }

    @Override
    public long getChannelReadBytesPerSecond() {
        // Returns the value published by the last handle, not the live count, and 0 before the
        // first handle.
        return this.readBytesPerSecond.getValue();
    }

    @Override
    public long getChannelWriteBytesPerSecond() {
        return this.writeBytesPerSecond.getValue();
    }

    @Override
    public long getChannelReadPacketsPerSecond() {
        return this.readPacketPerSecond.getValue();
    }

    @Override
    public long getChannelWritePacketsPerSecond() {
        return this.writePacketPerSecond.getValue();
    }

    @Override
    public long getTotalChannelReadBytes() {
        // handle never rolls the totals; only reset clears them.
        return this.totalReadBytes.sum();
    }

    @Override
    public long getTotalChannelWriteBytes() {
        return this.totalWriteBytes.sum();
    }

    @Override
    public long getTotalChannelReadPackets() {
        return this.totalReadPackets.sum();
    }

    @Override
    public long getTotalChannelWritePackets() {
        return this.totalWritePackets.sum();
    }

}
