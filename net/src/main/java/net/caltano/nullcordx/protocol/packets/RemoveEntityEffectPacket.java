/*
 * Writes an effect-removal packet: the entity id as a VarInt, then the effect id that
 * ProtocolEffectType resolves for the target version. The width of that id field depends on the
 * version, and handle always throws, so the packet is only sent.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolEffectType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoveEntityEffectPacket extends DefinedPacket {

    private int entityId;
    private ProtocolEffectType effectType;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
        this.writeVarInt(this.entityId, buf);

        // Versions after 1.17.1 take the effect id as a VarInt, while 1.17.1 and older take one
        // byte, where writeByte keeps only the low 8 bits of the id.
        if (protocolVersion > ProtocolConstants.MINECRAFT_1_17_1) {
            this.writeVarInt(this.effectType.getEffectIdByProtocol(protocolVersion), buf);
        } else {
            buf.writeByte(this.effectType.getEffectIdByProtocol(protocolVersion));
        }
    }

    /**
     * Not necessary for the packet.
     *
     * @throws UnsupportedOperationException RemoveEntityEffectPacket not handle.
     */
    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
