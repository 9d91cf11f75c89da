/*
 * Writes an item into a window slot: the window id as a byte, a version-dependent VarInt, the slot
 * as a short, then the item data written by SlotData itself. Handling the packet throws.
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
import net.caltano.nullcordx.protocol.SlotData;

@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SetSlotPacket extends DefinedPacket {

    private int windowId;
    private int slot;
    private SlotData slotData;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        // writeByte keeps only the low 8 bits of windowId.
        buf.writeByte(windowId);
        // From 756 on, an extra VarInt sits between window id and slot, and it is always written
        // as 0 here.
        if (version >= 756) {
            DefinedPacket.writeVarInt(0, buf);
        }
        // slot goes out as a 16-bit short.
        buf.writeShort(slot);
        this.slotData.writeMetadata(buf, version);
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }

}
