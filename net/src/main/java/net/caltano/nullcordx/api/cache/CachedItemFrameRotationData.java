/*
 * Stores metadata packets for item frames keyed by rotation type and entity id; add fills the
 * table, and lookups return one packet or all packets for a rotation.
 */
package net.caltano.nullcordx.api.cache;

import java.util.Collection;

import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;

public interface CachedItemFrameRotationData extends Releasable {

    void add(ProtocolItemFrameRotationType type, final int entityId, ByteBufPacket byteBufPacket);

    ByteBufPacket getRotationByTypeAndEntityId(ProtocolItemFrameRotationType type, final int entityId);

    Collection<ByteBufPacket> getRotationsByType(ProtocolItemFrameRotationType type);

}
