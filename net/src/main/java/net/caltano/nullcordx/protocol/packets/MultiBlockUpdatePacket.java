/*
 * Encodes a batch of block changes inside one chunk column, taking each block id from
 * ProtocolBlockType.getIdByProtocol for the target version. Versions before 1.16.2 get the chunk
 * coordinates as two ints, then a count, then each block as a short that packs its relative x,
 * relative z and absolute y, followed by a VarInt id. Later versions get one long that packs chunk
 * x, chunk z and a section index, then each block as a VarLong that combines the id with a 12-bit
 * relative position. Every position must lie inside the chunk given by chunkX and chunkZ.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolBlockType;
import net.caltano.nullcordx.protocol.ProtocolPosition;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultiBlockUpdatePacket extends DefinedPacket {

    private int chunkX;
    private int chunkZ;
    private Map<ProtocolPosition, ProtocolBlockType> blocks;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        if (version < ProtocolConstants.MINECRAFT_1_16_2) {
            buf.writeInt(this.chunkX);
            buf.writeInt(this.chunkZ);

            this.writeVarInt(this.blocks.size(), buf);
            for (Map.Entry<ProtocolPosition, ProtocolBlockType> block : this.blocks.entrySet()) {
                ProtocolPosition position = block.getKey();
                // Relative x goes in bits 12-15, relative z in bits 8-11 and y in the low byte;
                // for example, chunkX 2 and x 35 give an offset of 35 - 32 = 3.
                buf.writeShort(((position.getX() - (this.chunkX << 4)) << 12) | ((position.getZ() - (this.chunkZ << 4)) << 8) | position.getY());
                this.writeVarInt(block.getValue().getIdByProtocol(version), buf);
            }
            return;
        }

        // Divide by sections
        int section = 0;
        // The loop copies every entry and overwrites section with y >> 4 each time, so the
        // encoding relies on all blocks sharing one 16-high section; for example, y 70 gives
        // section 4.
        Map<ProtocolPosition, ProtocolBlockType> newBlocks = new HashMap<>();
        for (Map.Entry<ProtocolPosition, ProtocolBlockType> block : this.blocks.entrySet()) {
            ProtocolPosition position = block.getKey();
            int y = position.getY();
            section = y >> 4;
            newBlocks.put(new ProtocolPosition(position.getX(), y, position.getZ()), block.getValue());
        }

        // XXX: int can have sign, be careful here
        long chunkPosition = 0;
        // Chunk x fills bits 42-63, chunk z bits 20-41 and the section the low 20 bits. The masks
        // keep the sign bits of a negative value out of the neighbouring fields; for example,
        // chunkX -1 becomes 0x3FFFFF.
        chunkPosition |= (((long) this.chunkX & 0x3FFFFF) << 42);
        chunkPosition |= ((long) this.chunkZ & 0x3FFFFF) << 20;
        chunkPosition |= (long) section & 0xFFFFF;
        buf.writeLong(chunkPosition);

        // This boolean is written as true only up to 1.19.4, and later versions leave it out.
        if (version <= ProtocolConstants.MINECRAFT_1_19_4) {
            buf.writeBoolean(true);
        }

        this.writeVarInt(this.blocks.size(), buf);
        for (Map.Entry<ProtocolPosition, ProtocolBlockType> block : newBlocks.entrySet()) {
            ProtocolPosition loc = block.getKey();

            // Relative x goes in bits 8-11, relative z in bits 4-7 and y within the section in
            // bits 0-3; for example, y 70 in section 4 gives 70 - 64 = 6.
            short position = (short) ((((loc.getX() - (this.chunkX << 4)) << 8)) | (((loc.getZ() - (this.chunkZ << 4)) << 4)) | ((loc.getY() - (section << 4))));

            // The block id is shifted above the 12 position bits, and the result is sent as a
            // VarLong.
            this.writeVarLong((long) block.getValue().getIdByProtocol(version) << 12 | position, buf);
        }
    }

    /**
     * Not necessary for the packet.
     *
     * @throws UnsupportedOperationException MultiBlockUpdatePacket not handle.
     */
    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
