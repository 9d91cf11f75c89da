/*
 * Writes a spawn position, then an angle for versions above 754. The position encodes itself
 * through its own version-aware write method. Handling a received packet throws.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolPosition;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DefaultSpawnPositionPacket extends DefinedPacket {

    private ProtocolPosition position;
    private float angle;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        // The position must be set before writing, because the no-args constructor leaves it null.
        position.write(buf, version);
        // At 754 or below only the position is sent, and the angle is dropped.
        if (version > 754) {
            buf.writeFloat(angle);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
