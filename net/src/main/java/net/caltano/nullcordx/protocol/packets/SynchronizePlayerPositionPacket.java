package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

/**
 * Clientbound teleport to an absolute position (no relative flags). The teleport id exists from
 * 1.9, and 1.17 to 1.19.3 also carry a dismount flag. Outbound only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class SynchronizePlayerPositionPacket extends DefinedPacket {

    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private int teleportId;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeFloat(this.yaw);
        buf.writeFloat(this.pitch);
        // Flags byte 0 means every coordinate and angle is absolute, not relative.
        buf.writeByte(0x00);
        if (version >= ProtocolConstants.MINECRAFT_1_9) {
            // The client confirms this id by sending it back.
            writeVarInt(this.teleportId, buf);
        }
        if (version >= ProtocolConstants.MINECRAFT_1_17 && version <= ProtocolConstants.MINECRAFT_1_19_3) {
            // The dismount flag is always false.
            buf.writeBoolean(false);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
