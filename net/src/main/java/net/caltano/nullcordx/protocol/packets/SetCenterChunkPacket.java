/*
 * Writes the client's center chunk as two VarInts, chunk x and then chunk z, in the same format
 * for every protocol version. handle always throws UnsupportedOperationException, so this packet
 * is only sent.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SetCenterChunkPacket extends DefinedPacket {

    private int chunkX;
    private int chunkZ;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        // A negative coordinate is encoded as the VarInt of its two's-complement bits, which takes
        // five bytes.
        this.writeVarInt(this.chunkX, buf);
        this.writeVarInt(this.chunkZ, buf);
    }

    /**
     * Not necessary for the packet.
     *
     * @throws UnsupportedOperationException SetCenterChunkPacket not handle.
     */
    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
