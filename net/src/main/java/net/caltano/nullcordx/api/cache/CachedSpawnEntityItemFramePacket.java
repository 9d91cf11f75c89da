/*
 * A spawn packet for one item frame, carrying its position, entity and map ids and bounding box.
 */
package net.caltano.nullcordx.api.cache;

import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;

public interface CachedSpawnEntityItemFramePacket extends ByteBufPacket {

    ByteBufPacket getPacket();

    double getX();

    double getY();

    double getZ();

    int getEntityId();

    int getMapId();

    AxisAlignedBounding getAxisAlignedBounding();

}
