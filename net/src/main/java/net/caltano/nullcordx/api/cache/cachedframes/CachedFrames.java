package net.caltano.nullcordx.api.cache.cachedframes;

import java.util.List;

import net.caltano.nullcordx.api.cache.ByteBufPacket;

/**
 * Interface for cached frames
 *
 * @param <T> cached frame packet
 */
public interface CachedFrames<T extends ByteBufPacket> extends ByteBufPacket {

    /**
     * Get Frame Id
     *
     * @return frame id
     */
    int getFrameId();

    /**
     * @return cached frames
     */
    List<T> getFrames();

}
