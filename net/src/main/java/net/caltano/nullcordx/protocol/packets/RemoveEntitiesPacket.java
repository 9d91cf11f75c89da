/*
 * Tells the client to remove entities by id, normally written as a VarInt count followed by one
 * VarInt per id.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoveEntitiesPacket extends DefinedPacket {

    private List<Integer> entitiesIds;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        // Exactly 1.17 takes a single id with no count, so only the first list entry is sent and
        // the rest are dropped; an empty list fails here on get(0). Versions 1.17.1 and later
        // return to the counted form.
        if (version == ProtocolConstants.MINECRAFT_1_17) {
            this.writeVarInt(this.entitiesIds.get(0), buf);
            return;
        }
        this.writeVarInt(this.entitiesIds.size(), buf);
        for (int id : this.entitiesIds) {
            this.writeVarInt(id, buf);
        }
    }

    /**
     * It doesn't make sense to handle this packet.
     *
     * @throws UnsupportedOperationException RemoveEntitiesPacket not handle.
     */
    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
