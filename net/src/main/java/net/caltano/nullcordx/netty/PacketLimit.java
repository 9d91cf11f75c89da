/*
 * Immutable holder of three limits read by the upstream limiter: the largest single read in bytes,
 * bytes per second, and reads per second.
 */
package net.caltano.nullcordx.netty;

import lombok.Data;

@Data
public final class PacketLimit {
    private final int maxBytes;
    private final int maxPacketBytesPerSecond;
    private final int maxPacketsSentPerSecond;

    public PacketLimit(final int maxBytes, final int maxPacketBytesPerSecond, final int maxPacketsSentPerSecond) {
        this.maxBytes = maxBytes;
        this.maxPacketBytesPerSecond = maxPacketBytesPerSecond;
        this.maxPacketsSentPerSecond = maxPacketsSentPerSecond;
    }
}
