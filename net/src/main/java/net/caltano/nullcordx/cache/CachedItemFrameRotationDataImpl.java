/*
 * Stores packets for each item frame rotation, each map keyed by entity id, and frees them all on
 * release. The constructor puts an empty map in for every rotation constant, so data.get(type) is
 * never null and add and the lookups need no null checks. LinkedHashMap keeps insertion order, so
 * getRotationsByType yields packets in the order they were added.
 */
package net.caltano.nullcordx.cache;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.ToString;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedItemFrameRotationData;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

@ToString
public class CachedItemFrameRotationDataImpl implements CachedItemFrameRotationData {

    private final Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> data;

    public CachedItemFrameRotationDataImpl() {
        this.data = new EnumMap<>(ProtocolItemFrameRotationType.class);
        for (ProtocolItemFrameRotationType type : ProtocolItemFrameRotationType.values()) {
            this.data.put(type, new LinkedHashMap<>());
        }
    }

    @Override
    public void add(ProtocolItemFrameRotationType type, int entityId, ByteBufPacket data) {
        // A repeated entity id for the same type replaces the earlier entry in that rotation's
        // map.
        this.data.get(type).put(entityId, data);
    }

    @Override
    public ByteBufPacket getRotationByTypeAndEntityId(ProtocolItemFrameRotationType type, int entityId) {
        return this.data.get(type).get(entityId);
    }

    @Override
    public Collection<ByteBufPacket> getRotationsByType(ProtocolItemFrameRotationType type) {
        // Returns the live values view of the inner LinkedHashMap, so later adds for that type
        // show up in it.
        return this.data.get(type).values();
    }

    @Override
    public void release() {
        for (Map<Integer, ByteBufPacket> packets : data.values()) {
            for (ByteBufPacket packet : packets.values()) {
                packet.release();
            }
        }
    }
}
