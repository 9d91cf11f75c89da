/*
 * Holds a cached list of packets under a frame id, plus optional entity-frame data, item-frame
 * rotation data and a map-id-to-rotation map, each attached through setters after construction.
 * Protocol lookups go to the first packet only, while release walks the whole list. The rotation
 * getters read the map given to setRotations, so that setter must run before either getter.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Set;

import net.caltano.nullcordx.api.ByteBufPacket;
import net.caltano.nullcordx.api.CachedFrames;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

public class CachedFramesImpl<T extends ByteBufPacket> implements CachedFrames<T> {

    private final int frameId;
    private final List<T> frames;
    private CachedEntityFrameData entityFrameData = null;
    private CachedItemFrameRotationData itemFrameRotationData = null;
    private Int2ObjectMap<ProtocolItemFrameRotationType> rotations = null;


    public CachedFramesImpl(int frameId, List<T> frames) {
        this.frameId = frameId;
        this.frames = frames;
    }

    /**
     * Returns null for a map id with no entry; throws NullPointerException if setRotations has not
     * been called.
     */
    public ProtocolItemFrameRotationType getRotationByMapId(int mapId) {
        return rotations.get(mapId);
    }

    /**
     * Gives the entry set of the map passed to setRotations, so it has the same precondition as
     * getRotationByMapId.
     */
    public Set<Int2ObjectMap.Entry<ProtocolItemFrameRotationType>> getAllRotations() {
        return rotations.int2ObjectEntrySet();
    }

    @Override
    public ByteBuf getByteBufByProtocol(final int protocol) {
        // An empty list yields null here instead of the IndexOutOfBoundsException that get(0)
        // would throw.
        if (frames.isEmpty()) {
            return null;
        }
        // Only the first packet answers for every protocol; the others are not consulted.
        return frames.get(0).getByteBufByProtocol(protocol);
    }

    @Override
    public void release() {
        // Releases only the listed packets; entityFrameData and itemFrameRotationData are not
        // touched here.
        for (ByteBufPacket byteBufPacket : frames) {
            byteBufPacket.release();
        }
    }

    @Override
    public int getFrameId() {
        return frameId;
    }

    @Override
    public List<T> getFrames() {
        return frames;
    }

    public CachedEntityFrameData getEntityFrameData() {
        return entityFrameData;
    }

    public void setEntityFrameData(CachedEntityFrameData entityFrameData) {
        this.entityFrameData = entityFrameData;
    }

    public CachedItemFrameRotationData getItemFrameRotationData() {
        return itemFrameRotationData;
    }

    public void setItemFrameRotationData(CachedItemFrameRotationData itemFrameRotationData) {
        this.itemFrameRotationData = itemFrameRotationData;
    }

    public void setRotations(Int2ObjectMap<ProtocolItemFrameRotationType> rotations) {
        this.rotations = rotations;
    }
}
