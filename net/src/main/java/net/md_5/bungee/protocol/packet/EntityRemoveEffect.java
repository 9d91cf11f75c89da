/*
 * Carries an entity id and an effect id, and its wire form depends on the protocol version. From
 * 1.8 the entity id is a VarInt, and before that it is a four-byte int. read and write must stay
 * symmetric, and handle passes this packet to the handler's overload for this type.
 */
package net.md_5.bungee.protocol.packet;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class EntityRemoveEffect extends DefinedPacket {

    private int entityId;
    private int effectId;

    @Override
    public void read(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
        entityId = (protocolVersion >= ProtocolConstants.MINECRAFT_1_8) ? readVarInt(buf) : buf.readInt();
        // Read as one unsigned byte, so the value is 0 to 255.
        effectId = buf.readUnsignedByte();
    }

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
        if (protocolVersion >= ProtocolConstants.MINECRAFT_1_8) {
            writeVarInt(entityId, buf);
        } else {
            buf.writeInt(entityId);
        }
        // writeByte keeps only the low 8 bits, so effect ids above 255 do not survive a round
        // trip.
        buf.writeByte(effectId);
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        handler.handle(this);
    }
}
