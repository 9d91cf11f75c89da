/*
 * Sends the dimension registry codec that ProtocolDimensionType.getFullCodec picks for the target
 * protocol version. The codec is written as a single NBT tag without a root name, and
 * protocolDimensionType must be set first. handle always throws UnsupportedOperationException, so
 * this packet is only written.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolDimensionType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegistryDataPacket extends DefinedPacket {

    private ProtocolDimensionType protocolDimensionType;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        this.writeNamelessTag(this.protocolDimensionType.getFullCodec(version), buf);
    }

    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
