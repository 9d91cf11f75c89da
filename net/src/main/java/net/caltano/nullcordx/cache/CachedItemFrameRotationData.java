/*
 * Groups cached packets by rotation type and then by entity id. One map per
 * ProtocolItemFrameRotationType is created up front, so lookups never find a type missing. Within
 * each type, entities keep their insertion order. The object has no single buffer of its own, and
 * releasing it frees every stored packet.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.caltano.nullcordx.api.ByteBufPacket;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

public class CachedItemFrameRotationData implements ByteBufPacket {

    private final Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> data = new HashMap<>();

    public CachedItemFrameRotationData() {
        for (ProtocolItemFrameRotationType type : ProtocolItemFrameRotationType.values()) {
            data.put(type, new LinkedHashMap<>());
        }
    }

    public void add(ProtocolItemFrameRotationType type, int entityId, ByteBufPacket data) {
        // Adding an entity id again under the same type replaces its packet; the replaced packet
        // is not released here.
        this.data.get(type).put(entityId, data);
    }

    public ByteBufPacket getRotationByTypeAndEntityId(ProtocolItemFrameRotationType type, int entityId) {
        // Returns null when no packet is stored for that entity id under the type.
        return data.get(type).get(entityId);
    }

    public Collection<ByteBufPacket> getRotationsByType(ProtocolItemFrameRotationType type) {
        // Returns a view in insertion order that reflects later add calls.
        return data.get(type).values();
    }

    @Override
    public ByteBuf getByteBufByProtocol(final int protocol) {
        // Always throws; the stored packets are reached through the per-type lookups instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void release() {
        // Visits each type's map and releases each stored packet.
        for (Map<Integer, ByteBufPacket> packets : data.values()) {
            for (ByteBufPacket packet : packets.values()) {
                packet.release();
            }
        }
    }
}
