/*
 * Decodes a client transaction reply and passes it to the packet handler.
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
public class PongTransactionPacket extends DefinedPacket {

    /**
     * These initial values stay in place when a 1.17+ packet is read, because that format carries
     * no window id or accepted flag.
     */
    private byte windowId = 0;
    private int id;
    private boolean accepted = true;

    @Override
    public void read(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
        // Before 1.17 the packet holds a window id byte, a short action id and an accepted
        // boolean; from 1.17 it holds only an int id.
        if (protocolVersion < ProtocolConstants.MINECRAFT_1_17) {
            this.windowId = buf.readByte();
            this.id = buf.readShort();
            this.accepted = buf.readBoolean();
        } else {
            this.id = buf.readInt();
        }
    }

    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        abstractPacketHandler.handle(this);
    }
}
