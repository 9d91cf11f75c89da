/*
 * Writes an entity effect in this order: entity id, effect id, amplifier, duration, then
 * visibility settings. The effect type supplies the effect id for the given protocol version. The
 * encoding of that id, the layout of the visibility settings and a trailing field all change with
 * the version. Handling a received packet throws.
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
public class EntityEffectPacket extends DefinedPacket {

    private int entityId;
    private ProtocolEffectType effectType;
    private byte amplifier;
    private int duration;
    private boolean ambient;
    private boolean showParticles;
    private boolean showIcon;

    /**
     * Bit values that are ORed into the single flags byte written for versions above 47.
     */
    private static final int FLAG_AMBIENT = 0x01;
    private static final int FLAG_SHOW_PARTICLES = 0x02;
    private static final int FLAG_SHOW_ICON = 0x04;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
        writeVarInt(entityId, buf);
        // Above 756 the effect id is a VarInt, and at 756 or below it is one byte.
        if (protocolVersion > 756) {
            writeVarInt(effectType.getEffectIdByProtocol(protocolVersion), buf);
        } else {
            buf.writeByte(effectType.getEffectIdByProtocol(protocolVersion));
        }
        buf.writeByte(amplifier);
        writeVarInt(duration, buf);
        if (protocolVersion > 47) {
            // For example, ambient false with particles and icon true gives 0x02 | 0x04 = 0x06.
            int flags = 0x00;
            if (ambient) {
                flags |= FLAG_AMBIENT;
            }
            if (showParticles) {
                flags |= FLAG_SHOW_PARTICLES;
            }
            if (showIcon) {
                flags |= FLAG_SHOW_ICON;
            }
            buf.writeByte(flags);
        } else {
            // At 47 and below only the particles setting is sent, as a boolean, and ambient and
            // showIcon are not written.
            buf.writeBoolean(showParticles);
        }
        // Above 758 the packet ends with one more boolean, which is always false.
        if (protocolVersion > 758) {
            buf.writeBoolean(false);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
