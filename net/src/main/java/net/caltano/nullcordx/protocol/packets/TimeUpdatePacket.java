/*
 * Writes age then time as two 8-byte longs, a fixed 16-byte body for every protocol version;
 * handling the packet throws.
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
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TimeUpdatePacket extends DefinedPacket {

    private long age;
    private long time;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
        // Both fields are untagged longs of equal width, so swapping these writes would swap the
        // values as read.
        buf.writeLong(this.age);
        buf.writeLong(this.time);
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }

}
