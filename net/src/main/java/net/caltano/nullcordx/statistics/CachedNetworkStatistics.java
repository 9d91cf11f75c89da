/*
 * Holds four final read and write byte and packet counts; Lombok @Data supplies the constructor,
 * getters, equals and hashCode.
 */
package net.caltano.nullcordx.statistics;

import lombok.Data;

@Data
public final class CachedNetworkStatistics {

    private final long cachedReadBytes;
    private final long cachedWriteBytes;
    private final long cachedReadPackets;
    private final long cachedWritePackets;

}
