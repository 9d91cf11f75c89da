/*
 * Pairs a pre-encoded item-frame spawn packet with the frame's entity id, map id, block position
 * and facing. The frame's axis-aligned bounding box is computed once, in the constructor, from the
 * position and facing. Byte lookups and release are delegated to the wrapped packet.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedSpawnEntityItemFramePacket;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBoundingBox;
import net.caltano.nullcordx.api.utils.location.AxisType;
import net.caltano.nullcordx.api.utils.location.DirectionType;
import net.caltano.nullcordx.api.utils.location.Vector3D;

public class CachedSpawnEntityItemFramePacketImpl implements CachedSpawnEntityItemFramePacket {

    /**
     * Half-extents in 1/32-block units: after the division below, the two flat axes get 12/32 =
     * 0.375 and the facing axis gets 1/32.
     */
    private static final int WIDTH = 12;
    private static final int HEIGHT = 12;

    private final ByteBufPacket packet;
    private final int entityId;
    private final int mapId;
    private final double x;
    private final double y;
    private final double z;
    private final DirectionType direction;
    private final AxisAlignedBounding axisAlignedBounding;

    public CachedSpawnEntityItemFramePacketImpl(ByteBufPacket packet, int entityId, int mapId, double x, double y, double z, DirectionType direction) {
        this.packet = packet;
        this.entityId = entityId;
        this.mapId = mapId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.direction = direction;
        this.axisAlignedBounding = calculateBoundingBox(x, y, z, direction);
    }

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        return packet.getByteBufByProtocol(protocol);
    }

    @Override
    public void release() {
        packet.release();
    }

    private static AxisAlignedBoundingBox calculateBoundingBox(double x, double y, double z, DirectionType direction) {
        // Despite the "min" names, these values are the box centre, which is the block centre
        // (+0.5) moved back 0.46875 along the direction's components; for example, x = 10 with a
        // direction X component of 1 gives 10.5 - 0.46875 = 10.03125.
        double minX = x + 0.5 - direction.getX() * 0.46875;
        double minY = y + 0.5 - direction.getY() * 0.46875;
        double minZ = z + 0.5 - direction.getZ() * 0.46875;

        double maxX = WIDTH;
        double maxY = HEIGHT;
        double maxZ = HEIGHT;

        AxisType axisType = direction.getAxisType();
        // The facing axis gets thickness 1 instead of 12; a direction whose axis matches no case
        // keeps 12 on all three axes.
        switch (axisType) {
            case X:
                maxX = 1;
                break;
            case Y:
                maxY = 1;
                break;
            case Z:
                maxZ = 1;
                break;
        }

        maxX /= 32;
        maxY /= 32;
        maxZ /= 32;

        // The box spans centre minus to centre plus each half-extent; for the example above, X
        // runs from 10.03125 - 0.03125 = 10.0 to 10.0625.
        return new AxisAlignedBoundingBox(
                Vector3D.of(minX - maxX, minY - maxY, minZ - maxZ),
                Vector3D.of(minX + maxX, minY + maxY, minZ + maxZ)
        );
    }

    @Override
    public ByteBufPacket getPacket() {
        return packet;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public int getMapId() {
        return mapId;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    public DirectionType getDirection() {
        return direction;
    }

    @Override
    public AxisAlignedBounding getAxisAlignedBounding() {
        return axisAlignedBounding;
    }

}
