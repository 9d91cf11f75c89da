/*
 * Pre-encodes one outbound packet into ready-to-send frames, one for each protocol version, so the
 * same packet can be written to many clients without serializing it again. A static create method
 * builds the object and runs encode once. For each version, encode writes the packet id and body
 * into a shared scratch buffer. If an earlier version produced the same hash, that earlier frame
 * is reused; otherwise the bytes are length-prefixed, and compressed first when a threshold is
 * set. getByteBufByProtocol hands out the stored frame, and release frees every stored frame.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.zip.DataFormatException;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.compress.PacketCompressor;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.Varint21LengthFieldPrepender;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.natives.ByteBufAllocationUtils;
import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.utils.IOUtils;

public class CachedPacket implements ByteBufPacket {

    /**
     * Protocol version to finished frame; several versions can map to the same ByteBuf instance,
     * and the field stays null until encode finishes.
     */
    private Int2ObjectMap<ByteBuf> packetsPerProtocol;

    private CachedPacket() {
    }

    private void encode(DefinedPacket packet, Protocol protocol, int compressThreshold) {
        encode(packet, protocol, compressThreshold, ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED);
    }

    private void encode(DefinedPacket packet, Protocol protocol, int compressThreshold,
                        List<Integer> versions) {
        Int2ObjectMap<ByteBuf> packetsPerProtocol = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<ByteBuf> byteBufByHash = new Int2ObjectOpenHashMap<>();
        Compressor compressor = null;
        // A threshold of -1 turns compression off, so frames then carry only a varint length
        // prefix.
        if (compressThreshold != -1) {
            compressor = IOUtils.getCompressorThreadLocal().get().getCompressor();
        }

        ByteBuf tmpBuffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
        try {
            for (int version : versions) {
                // Both indexes are reset so that each version starts writing at index 0 of the
                // same scratch buffer, which is freed only once, after the loop.
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();
                int packetId = getPacketId(packet, version, protocol);
                DefinedPacket.writeVarInt(packetId, tmpBuffer);
                packet.write(tmpBuffer, protocol, ProtocolConstants.Direction.TO_CLIENT, version);

                // ByteBuf.hashCode is computed from the readable bytes, so versions whose
                // encodings are identical get the same key and share one frame; only the hash is
                // compared, not the bytes.
                int uncompressedHash = tmpBuffer.hashCode();
                ByteBuf sameBuf = byteBufByHash.get(uncompressedHash);
                if (sameBuf != null) {
                    packetsPerProtocol.put(version, sameBuf);
                    continue;
                }

                ByteBuf encodedPacket = IOUtils.getByteBufAllocatorBySettings().heapBuffer(tmpBuffer.readableBytes());
                // This consumes tmpBuffer's readable bytes, which is harmless because the next
                // iteration resets both indexes.
                encodedPacket.writeBytes(tmpBuffer);
                try {
                    if (compressor != null) {
                        ByteBuf compressedAndPrependedBufferData = PacketCompressor.allocateByteBufForCompression(
                                IOUtils.getByteBufAllocatorBySettings(), encodedPacket, compressThreshold);
                        try {
                            compressAndPrepend(compressor, encodedPacket, compressedAndPrependedBufferData, compressThreshold);

                            // The compressed frame is copied into a separate buffer that becomes
                            // the stored frame, because the working buffer is released in the
                            // finally below.
                            ByteBuf trimmedBuff = IOUtils.allocateByteBufBySettings();
                            trimmedBuff.writeBytes(compressedAndPrependedBufferData);
                            byteBufByHash.put(uncompressedHash, trimmedBuff);
                            packetsPerProtocol.put(version, trimmedBuff);
                        } finally {
                            releaseByteBufSafe(compressedAndPrependedBufferData);
                        }
                    } else {
                        ByteBuf prependedBufferData = IOUtils.allocateByteBufBySettings(
                                Varint21LengthFieldPrepender.getAllocationCapacity(encodedPacket));
                        Varint21LengthFieldPrepender.encode(encodedPacket, prependedBufferData);
                        byteBufByHash.put(uncompressedHash, prependedBufferData);
                        packetsPerProtocol.put(version, prependedBufferData);
                    }
                } finally {
                    // encodedPacket is only an intermediate copy; both the compressed and
                    // uncompressed branches store separate buffers, so it is always released.
                    releaseByteBufSafe(encodedPacket);
                }
            }
        } finally {
            releaseByteBufSafe(tmpBuffer);
        }
        // The field is assigned only after every version has been encoded; if any step throws, it
        // stays null and lookups return null.
        this.packetsPerProtocol = packetsPerProtocol;
    }

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        // The map is null if encode has not finished or has thrown.
        if (packetsPerProtocol == null) {
            return null;
        }
        return packetsPerProtocol.get(protocol);
    }

    @Override
    public void release() {
        if (packetsPerProtocol == null) {
            return;
        }
        // A shared frame appears once per version in values(); releaseByteBufSafe skips buffers
        // whose refCnt is already 0, so a frame with refCnt 1 is released only once.
        for (ByteBuf buff : packetsPerProtocol.values()) {
            releaseByteBufSafe(buff);
        }
    }

    public static CachedPacket create(DefinedPacket packet, Protocol protocol,
                                      int compressThreshold, List<Integer> versions) {
        CachedPacket cachedPacket = new CachedPacket();
        cachedPacket.encode(packet, protocol, compressThreshold, versions);
        return cachedPacket;
    }

    public static CachedPacket create(DefinedPacket packet, Protocol protocol,
                                      int compressThreshold) {
        CachedPacket cachedPacket = new CachedPacket();
        cachedPacket.encode(packet, protocol, compressThreshold);
        return cachedPacket;
    }

    public static CachedPacket create(DefinedPacket packet, Protocol protocol, List<Integer> versions) {
        // The compression threshold is read from the running proxy's configuration at call time.
        return create(packet, protocol, BungeeCord.getInstance().config.getCompressionThreshold(), versions);
    }

    public static CachedPacket create(DefinedPacket packet, Protocol protocol) {
        return create(packet, protocol, BungeeCord.getInstance().config.getCompressionThreshold());
    }

    public static int getPacketId(DefinedPacket packet, int version, Protocol protocol) {
        try {
            // Any lookup failure becomes an IllegalStateException that names the packet class and
            // version; the cause is not attached.
            return protocol.TO_CLIENT.getId(packet.getClass(), version);
        } catch (Exception e) {
            throw new IllegalStateException("Can not get id for " + packet.getClass().getSimpleName() + "(" + version + ")");
        }
    }

    /**
     * Writes the compressed-protocol frame layout, which is the total length, then the data length
     * (0 meaning stored uncompressed), then the payload; out is expected to be empty on entry.
     */
    private static void compressAndPrepend(Compressor compressor, ByteBuf in, ByteBuf out, int threshold) {
        int origSize = in.readableBytes();
        // Below the threshold the payload is stored raw; for example, a 50-byte payload with
        // threshold 256 is written as varint 51 (50 plus the one-byte data length 0), then 0, then
        // the 50 bytes.
        if (origSize < threshold) {
            DefinedPacket.writeVarInt(origSize + 1, out);
            DefinedPacket.writeVarInt(0, out);
            out.writeBytes(in);
            return;
        }

        int uncompressed = in.readableBytes();
        // The total length is not known until deflate finishes, so a fixed 3-byte varint slot is
        // reserved for it and filled in afterwards.
        DefinedPacket.write21BitVarInt(0, out);
        DefinedPacket.writeVarInt(uncompressed, out);

        // The input is passed through ByteBufAllocationUtils.makeCorrect before deflating, and
        // that result is released in the finally.
        ByteBuf compatibleIn = ByteBufAllocationUtils.makeCorrect(IOUtils.getByteBufAllocatorBySettings(), compressor, in);
        try {
            compressor.deflate(compatibleIn, out);
        } catch (DataFormatException e) {
            throw new RuntimeException(e);
        } finally {
            releaseByteBufSafe(compatibleIn);
        }

        // The 3-byte slot is back-patched with the length, which excludes the slot itself; for
        // example, 3 + 2 (data length) + 100 deflated bytes gives 105 readable bytes, so 102 is
        // written; the writer index is then restored.
        int writerIndex = out.writerIndex();
        int packetLength = out.readableBytes() - 3;
        out.writerIndex(0);
        DefinedPacket.write21BitVarInt(packetLength, out);
        out.writerIndex(writerIndex);
    }

    /**
     * Tolerates null and already-freed buffers, so it can be called on the same buffer more than
     * once.
     */
    public static void releaseByteBufSafe(ByteBuf buf) {
        if (buf == null) {
            return;
        }
        if (buf.refCnt() == 0) {
            return;
        }
        buf.release();
    }

}
