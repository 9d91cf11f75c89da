package net.caltano.nullcordx.api.cache.cachedframes;

import java.util.Set;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

/**
 * Cached Framed Answer with entity data
 *
 * @param <T> Cached frame packet
 */
public interface CachedFramesFramedPuzzle<T extends ByteBufPacket> extends CachedFramesFramedCaptcha<T> {

    /**
     * Get all Item Frame rotations
     *
     * @return the item frame rotations
     */
    Int2ObjectMap<ProtocolItemFrameRotationType> getRotations();

    /**
     * Returns the rotation stored for the given map id in the rotations map.
     */
    ProtocolItemFrameRotationType getRotationByMapId(int mapId);

    /**
     * Entries pair each map id with its item frame rotation, one entry per map id.
     */
    Set<Int2ObjectMap.Entry<ProtocolItemFrameRotationType>> getAllRotations();

}
