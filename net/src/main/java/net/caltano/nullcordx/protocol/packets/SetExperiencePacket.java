/*
 * Writes the experience state in a fixed order for every version and direction: experienceBar as a
 * float, then level and totalExperience as VarInts; handling the packet throws.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class SetExperiencePacket extends DefinedPacket {

    private float experienceBar;
    private int level;
    private int totalExperience;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        buf.writeFloat(this.experienceBar);
        // As VarInts, values from 0 to 127 take one byte each, so the packet size varies with
        // level and total.
        DefinedPacket.writeVarInt(this.level, buf);
        DefinedPacket.writeVarInt(this.totalExperience, buf);
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }

}
