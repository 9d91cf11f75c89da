/*
 * Bundles prebuilt packets for a grid of item frames. These are the spawn packets, the metadata
 * for each rotation keyed by entity id, the empty-frame metadata, and the removal packets in a
 * current and a legacy form. Lombok @Getter generates accessors for every field, including rows
 * and columns. Lookups are plain map reads, so an entity id with no entry gives null, while a
 * rotation with no inner map makes getRightFrameMetaByIdAndRotation throw a NullPointerException.
 * release walks every collection and frees each packet it holds.
 */
package net.caltano.nullcordx.cache;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.CachedSpawnEntityItemFramePacket;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

@Getter
public class CachedEntityFrameDataImpl implements CachedEntityFrameData {

    private final int rows;
    private final int columns;
    private final List<CachedSpawnEntityItemFramePacket> cachedItemFramesSpawn;
    /**
     * The outer key is the rotation and the inner key is the entity id, so finding one packet
     * takes two lookups.
     */
    private final Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> cachedMetaDataForFrames;
    /**
     * This is an int-keyed map from the bundled fastutil library, so entity ids are looked up
     * without boxing.
     */
    private final Int2ObjectMap<ByteBufPacket> cachedEmptyMetaDataForFrames;
    private final ByteBufPacket cachedRemoveItemFrames;

    /**
     * The legacy removal form is a list of packets, while the current form is the single
     * cachedRemoveItemFrames packet.
     */
    private final List<ByteBufPacket> cachedRemoveItemFramesLegacy;

    @Override
    public ByteBufPacket getRightFrameMetaByIdAndRotation(int entityId, ProtocolItemFrameRotationType rotation) {
        // Goes through getFrameMetaByRotation, so a rotation missing from the outer map fails here
        // before the entity id is used.
        return getFrameMetaByRotation(rotation).get(entityId);
    }

    @Override
    public Map<Integer, ByteBufPacket> getFrameMetaByRotation(ProtocolItemFrameRotationType rotation) {
        return cachedMetaDataForFrames.get(rotation);
    }

    @Override
    public ByteBufPacket getEmptyFrameMetadata(int entityId) {
        return cachedEmptyMetaDataForFrames.get(entityId);
    }

    @Override
    public void release() {
        for (CachedSpawnEntityItemFramePacket buff : cachedItemFramesSpawn) {
            buff.release();
        }
        for (Map<Integer, ByteBufPacket> metaDataDirection : cachedMetaDataForFrames.values()) {
            for (ByteBufPacket packet : metaDataDirection.values()) {
                packet.release();
            }
        }
        for (ByteBufPacket packet : cachedEmptyMetaDataForFrames.values()) {
            packet.release();
        }
        // There is no null check here, so cachedRemoveItemFrames must be non-null by the time
        // release runs.
        cachedRemoveItemFrames.release();
        for (ByteBufPacket packet : cachedRemoveItemFramesLegacy) {
            packet.release();
        }
    }

    public CachedEntityFrameDataImpl(int rows, int columns,
                                     List<CachedSpawnEntityItemFramePacket> cachedItemFramesSpawn,
                                     Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> cachedMetaDataForFrames,
                                     Int2ObjectMap<ByteBufPacket> cachedEmptyMetaDataForFrames,
                                     ByteBufPacket cachedRemoveItemFrames,
                                     List<ByteBufPacket> cachedRemoveItemFramesLegacy) {
        this.rows = rows;
        this.columns = columns;
        this.cachedItemFramesSpawn = cachedItemFramesSpawn;
        this.cachedMetaDataForFrames = cachedMetaDataForFrames;
        this.cachedEmptyMetaDataForFrames = cachedEmptyMetaDataForFrames;
        this.cachedRemoveItemFrames = cachedRemoveItemFrames;
        this.cachedRemoveItemFramesLegacy = cachedRemoveItemFramesLegacy;
    }
}
