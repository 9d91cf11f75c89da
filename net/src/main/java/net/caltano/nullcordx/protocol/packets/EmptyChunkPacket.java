package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import se.llbit.nbt.CompoundTag;
import se.llbit.nbt.LongArrayTag;

/**
 * Clientbound chunk of air (biome plains) at the given chunk coordinates, for a world 256 blocks
 * high from y 0, in the layout of each version. The chunk is loaded on the client, so gravity
 * applies inside it. Outbound only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class EmptyChunkPacket extends DefinedPacket {

    private static final int PLAINS = 1;
    private static final int SECTIONS = 16;
    private static final int BIOMES_3D = 1024;

    private int chunkX;
    private int chunkZ;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        buf.writeInt(this.chunkX);
        buf.writeInt(this.chunkZ);
        if (version == ProtocolConstants.MINECRAFT_1_8) {
            // A full chunk with no sections unloads it in 1.8, so one empty section is sent:
            // block ids, block light, sky light, then the biomes.
            buf.writeBoolean(true);
            // In the primary bit mask, only section 0 is present.
            buf.writeShort(1);
            // Example: 4096 blocks times 2 bytes = 8192, plus 2048 block light, 2048 sky light and
            // 256 biome bytes, gives 12544.
            writeVarInt(8192 + 2048 + 2048 + 256, buf);
            buf.writeZero(8192 + 2048);
            for (int i = 0; i < 2048; i++) {
                // Sky light is full, 0xFF holding two nibbles of 15, while block light stays 0.
                buf.writeByte(0xFF);
            }
            writeBiomeBytes(buf);
            return;
        }
        if (version >= ProtocolConstants.MINECRAFT_1_18) {
            writeHeightmaps(buf, version);
            // Sections go into a separate buffer first because their total byte length has to be
            // written before them.
            ByteBuf sections = buf.alloc().heapBuffer();
            try {
                for (int i = 0; i < SECTIONS; i++) {
                    // No blocks; single-value palettes of air and plains.
                    sections.writeShort(0);
                    // Bits per entry 0 selects a single-value palette, whose value follows. The
                    // data array length is then 0. The biome container below repeats this layout.
                    sections.writeByte(0);
                    writeVarInt(0, sections);
                    writeVarInt(0, sections);
                    sections.writeByte(0);
                    writeVarInt(PLAINS, sections);
                    writeVarInt(0, sections);
                }
                // Example: each section is 8 bytes, so 16 sections give a length of 128.
                writeVarInt(sections.readableBytes(), buf);
                buf.writeBytes(sections);
            } finally {
                // The buffer is released in finally, so it is freed even if a write throws.
                sections.release();
            }
            // There are no block entities.
            writeVarInt(0, buf);
            // Light: trust edges up to 1.19.4, then four empty masks and no light arrays.
            if (version < ProtocolConstants.MINECRAFT_1_20) {
                buf.writeBoolean(true);
            }
            // These are the sky light, block light, empty sky light and empty block light masks,
            // each with length 0.
            for (int i = 0; i < 4; i++) {
                writeVarInt(0, buf);
            }
            // There are no sky light arrays and no block light arrays.
            writeVarInt(0, buf);
            writeVarInt(0, buf);
            return;
        }
        if (version >= ProtocolConstants.MINECRAFT_1_17) {
            // The bit mask length is 0, so no sections are present.
            writeVarInt(0, buf);
            writeHeightmaps(buf, version);
            // 1024 = 4 x 4 columns times 64 layers of 4 blocks, covering the 256-block height.
            writeVarInt(BIOMES_3D, buf);
            for (int i = 0; i < BIOMES_3D; i++) {
                writeVarInt(PLAINS, buf);
            }
            // A data size of 0 is followed by a block entity count of 0.
            writeVarInt(0, buf);
            writeVarInt(0, buf);
            return;
        }
        // This is the full chunk flag.
        buf.writeBoolean(true);
        if (version == ProtocolConstants.MINECRAFT_1_16 || version == ProtocolConstants.MINECRAFT_1_16_1) {
            // Only 1.16 and 1.16.1 send a second boolean after the full chunk flag.
            buf.writeBoolean(true);
        }
        // Primary bit mask 0 means no sections.
        writeVarInt(0, buf);
        if (version >= ProtocolConstants.MINECRAFT_1_16_2) {
            writeHeightmaps(buf, version);
            writeVarInt(BIOMES_3D, buf);
            for (int i = 0; i < BIOMES_3D; i++) {
                writeVarInt(PLAINS, buf);
            }
            // The data size is 0 because no sections follow.
            writeVarInt(0, buf);
        } else if (version >= ProtocolConstants.MINECRAFT_1_15) {
            writeHeightmaps(buf, version);
            // Versions before 1.16.2 send the 1024 biomes as ints, with no count prefix.
            for (int i = 0; i < BIOMES_3D; i++) {
                buf.writeInt(PLAINS);
            }
            // The data size is 0.
            writeVarInt(0, buf);
        } else if (version >= ProtocolConstants.MINECRAFT_1_13) {
            if (version >= ProtocolConstants.MINECRAFT_1_14) {
                writeHeightmaps(buf, version);
            }
            // The biomes are the whole data: 256 ints.
            writeVarInt(256 * 4, buf);
            for (int i = 0; i < 256; i++) {
                buf.writeInt(PLAINS);
            }
        } else {
            // The data is only the 256 biome bytes.
            writeVarInt(256, buf);
            writeBiomeBytes(buf);
        }
        if (version >= ProtocolConstants.MINECRAFT_1_9_4) {
            // No block entities.
            writeVarInt(0, buf);
        }
    }

    private static void writeBiomeBytes(ByteBuf buf) {
        for (int i = 0; i < 256; i++) {
            buf.writeByte(PLAINS);
        }
    }

    /**
     * The motion-blocking heightmap, all zero: 9 bits per column, packed across longs before 1.16
     * (36 longs) and 7 to a long from 1.16 (37 longs).
     */
    private static void writeHeightmaps(ByteBuf buf, int version) {
        CompoundTag heightmaps = new CompoundTag();
        // Example: 256 columns times 9 bits = 2304 bits = 36 longs when packed across longs. At 7
        // per long, 256 / 7 rounds up to 37.
        heightmaps.add("MOTION_BLOCKING", new LongArrayTag(new long[version >= ProtocolConstants.MINECRAFT_1_16 ? 37 : 36]));
        writeTag(heightmaps, buf, version);
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        // This packet is only written, so handling one is unsupported.
        throw new UnsupportedOperationException();
    }
}
