/*
 * Bundles ready-made packets for a grid of item frames: the spawn packets, metadata packets
 * grouped by frame rotation and then by map id, and a single removal packet. Callers read and send
 * these stored packets themselves, since the bundle has no protocol encoding of its own. release()
 * frees all of them together.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import net.caltano.nullcordx.api.ByteBufPacket;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

public class CachedEntityFrameData implements ByteBufPacket {
    private final int rows;
    private final int columns;
    private final List<ByteBufPacket> cachedItemFramesSpawn;
    /**
     * The outer key is the frame rotation and the inner key is the map id, matching the two-step
     * lookup in getRightFrameMetaByIdAndRotation.
     */
    private final Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> cachedMetaDataForFrames;
    private final ByteBufPacket cachedRemoveItemFrames;

    /**
     * If no map exists for the rotation, the inner Map.get call throws a NullPointerException. An
     * unknown map id returns null.
     */
    public ByteBufPacket getRightFrameMetaByIdAndRotation(int mapId, ProtocolItemFrameRotationType rotation) {
        return getFrameMetaByRotation(rotation).get(mapId);
    }

    public Map<Integer, ByteBufPacket> getFrameMetaByRotation(ProtocolItemFrameRotationType rotation) {
        return this.cachedMetaDataForFrames.get(rotation);
    }

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        // The bundle as a whole cannot be encoded; callers must send its individual packets
        // instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void release() {
        for (ByteBufPacket buff : this.cachedItemFramesSpawn) buff.release();
        for (Map<Integer, ByteBufPacket> metaDataDirection : this.cachedMetaDataForFrames.values())
            for (ByteBufPacket packet : metaDataDirection.values())
                packet.release();
        this.cachedRemoveItemFrames.release();
    }

    /**
     * The list and maps are stored as given, not copied, so later changes the caller makes to them
     * show through here.
     */
    public CachedEntityFrameData(int rows, int columns, List<ByteBufPacket> cachedItemFramesSpawn, Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> cachedMetaDataForFrames, ByteBufPacket cachedRemoveItemFrames) {
        this.rows = rows;
        this.columns = columns;
        this.cachedItemFramesSpawn = cachedItemFramesSpawn;
        this.cachedMetaDataForFrames = cachedMetaDataForFrames;
        this.cachedRemoveItemFrames = cachedRemoveItemFrames;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public List<ByteBufPacket> getCachedItemFramesSpawn() {
        return cachedItemFramesSpawn;
    }

    public Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> getCachedMetaDataForFrames() {
        return cachedMetaDataForFrames;
    }

    public ByteBufPacket getCachedRemoveItemFrames() {
        return cachedRemoveItemFrames;
    }
}
