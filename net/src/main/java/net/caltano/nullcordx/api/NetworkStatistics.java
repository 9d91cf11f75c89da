/*
 * Read-only traffic counters for a set of channels, each given both as a per-second rate and as a
 * running total of bytes or packets.
 */
package net.caltano.nullcordx.api;

public interface NetworkStatistics {

    long getChannelReadBytesPerSecond();

    long getChannelWriteBytesPerSecond();

    long getChannelReadPacketsPerSecond();

    long getChannelWritePacketsPerSecond();

    long getTotalChannelReadBytes();

    long getTotalChannelWriteBytes();

    long getTotalChannelReadPackets();

    long getTotalChannelWritePackets();
}
