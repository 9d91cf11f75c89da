/*
 * Caches an item-frames puzzle: on top of the framed captcha data it holds a table from map id to
 * item-frame rotation, and all three accessors read that one map, by key, as an entry set, or as
 * the map itself.
 */
package net.caltano.nullcordx.cache.cachedframes;

import java.util.List;
import java.util.Set;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedPuzzle;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

/**
 * Class used for caching response required to send for creating item frames puzzle in location
 */
public class CachedFramesFramedPuzzleImpl<T extends ByteBufPacket> extends CachedFramesFramedCaptchaImpl<T>
                                                                    implements CachedFramesFramedPuzzle<T> {
    private final Int2ObjectMap<ProtocolItemFrameRotationType> rotations;

    public CachedFramesFramedPuzzleImpl(int frameId, List<T> frames, CachedEntityFrameData entityFrameData,
                                        Int2ObjectMap<ProtocolItemFrameRotationType> rotations) {
        super(frameId, frames, entityFrameData);
        this.rotations = rotations;
    }

    /**
     * When mapId has no entry this returns the map's default return value, which is null unless it
     * was changed.
     */
    @Override
    public ProtocolItemFrameRotationType getRotationByMapId(int mapId) {
        return rotations.get(mapId);
    }

    @Override
    public Set<Int2ObjectMap.Entry<ProtocolItemFrameRotationType>> getAllRotations() {
        // The entry set is a live view of the stored map, not a copy.
        return rotations.int2ObjectEntrySet();
    }

    @Override
    public Int2ObjectMap<ProtocolItemFrameRotationType> getRotations() {
        return rotations;
    }
}
