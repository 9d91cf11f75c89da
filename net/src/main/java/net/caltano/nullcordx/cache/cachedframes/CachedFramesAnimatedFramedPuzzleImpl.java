/*
 * Caches the packets for an animated item-frames puzzle by adding item-frame rotation data to the
 * framed puzzle cache, which already holds the frame id, packet list, entity frame data and the
 * per-map rotation table.
 */
package net.caltano.nullcordx.cache.cachedframes;

import java.util.List;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.CachedItemFrameRotationData;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesAnimatedFramedPuzzle;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

/**
 * Class used for caching response required to send for creating animated item frames puzzle in location
 */
public class CachedFramesAnimatedFramedPuzzleImpl<T extends ByteBufPacket> extends CachedFramesFramedPuzzleImpl<T>
                                                                          implements CachedFramesAnimatedFramedPuzzle<T> {
    private final CachedItemFrameRotationData itemFrameRotationData;

    /**
     * The rotations map goes to the parent puzzle cache and backs its rotation lookups, while
     * itemFrameRotationData is kept here; both are stored by reference, so later changes to the
     * passed objects show through.
     */
    public CachedFramesAnimatedFramedPuzzleImpl(int frameId, List<T> frames, CachedEntityFrameData entityFrameData,
                                                Int2ObjectMap<ProtocolItemFrameRotationType> rotations, CachedItemFrameRotationData itemFrameRotationData) {
        super(frameId, frames, entityFrameData, rotations);
        this.itemFrameRotationData = itemFrameRotationData;
    }

    @Override
    public CachedItemFrameRotationData getItemFrameRotationData() {
        return itemFrameRotationData;
    }
}
