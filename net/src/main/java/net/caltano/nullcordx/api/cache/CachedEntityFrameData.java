/*
 * Cached packets for a grid of item frames, rows by columns: a spawn packet per frame, metadata
 * packets keyed by rotation and then frame number, empty metadata keyed by entity id, and removal
 * packets in both a single form and a legacy list form.
 */
package net.caltano.nullcordx.api.cache;

import java.util.List;
import java.util.Map;

import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

public interface CachedEntityFrameData extends Releasable {

    int getRows();

    int getColumns();

    List<CachedSpawnEntityItemFramePacket> getCachedItemFramesSpawn();

    Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> getCachedMetaDataForFrames();

    Int2ObjectMap<ByteBufPacket> getCachedEmptyMetaDataForFrames();

    ByteBufPacket getCachedRemoveItemFrames();

    List<ByteBufPacket> getCachedRemoveItemFramesLegacy();

    /**
     * Picks from the rotation's map the metadata packet for one frame number.
     */
    ByteBufPacket getRightFrameMetaByIdAndRotation(final int numberId, ProtocolItemFrameRotationType rotation);

    Map<Integer, ByteBufPacket> getFrameMetaByRotation(final ProtocolItemFrameRotationType rotation);

    ByteBufPacket getEmptyFrameMetadata(int entityId);

}
