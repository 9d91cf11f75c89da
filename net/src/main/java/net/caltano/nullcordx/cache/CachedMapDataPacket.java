/*
 * Pre-encodes one map data packet into ready-to-send frames for every protocol version in a list.
 * Callers can then fetch the frame for a protocol, persist the whole cache with serialize, rebuild
 * it with deserialize, and free it with release. Each frame is a CompositeByteBuf stitched from
 * shared segments: a length prefix, the packet id plus common fields, and the pixel bytes. When
 * compression is on and the frame is large enough, a fixed zlib header and an Adler-32 trailer are
 * added around separately deflated segments. Segments are deduplicated across versions in
 * int-keyed maps using content hashes, and identical whole frames share one PerVersionBufData. The
 * maps own one reference to each segment, every composite retains its components, and release
 * gives back the frames' references first and then the maps'.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.CompositeByteBuf;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.objects.ObjectSet;
import net.caltano.nullcordx.natives.ByteBufAllocationUtils;
import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.IOUtils;
import net.caltano.nullcordx.utils.WrappedCompressors;

public class CachedMapDataPacket implements ByteBufPacket {
    //encoded
    private Int2ObjectMap<PerVersionBufData> packetsPerProtocol = new Int2ObjectOpenHashMap<>();
    /**
     * Two-byte zlib header shared by every compressed frame; stays null when the packet was
     * encoded without compression.
     */
    private ByteBuf zlibHeader = null;
    /**
     * Length prefixes keyed by content hash; each one is the first component of a frame.
     */
    private Int2ObjectMap<ByteBuf> prependByHash;
    /**
     * Packet id plus common fields per distinct content hash, each with an uncompressed copy and,
     * in the compression path, a deflated copy.
     */
    private Int2ObjectMap<ByteBufData> commonDataByHash;
    /**
     * Pixel bytes per distinct content hash, holding raw and, when compressing, deflated copies
     * just like the common segments.
     */
    private Int2ObjectMap<ByteBufData> pixelsDataByHash;
    /**
     * Four-byte big-endian Adler-32 trailers keyed by content hash; filled only by the compression
     * path, otherwise null.
     */
    private Int2ObjectMap<ByteBuf> adlerByHash;

    /**
     * Encodes with the proxy's configured compression threshold for every id in
     * ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED, so getByteBufByProtocol only answers for
     * those ids.
     */
    public static CachedMapDataPacket create(MapDataPacket mapDataPacket, CompressorThreadLocal compressorThreadLocal) {
        CachedMapDataPacket cachedPacket = new CachedMapDataPacket();
        cachedPacket.encode(mapDataPacket, BungeeCord.getInstance().config.getCompressionThreshold(), ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED, compressorThreadLocal);
        return cachedPacket;
    }

    /**
     * Dispatches on the threshold: -1 selects frames that carry only a length prefix, and any
     * other value builds the layout with a data-length field and optional compression.
     */
    private void encode(
            MapDataPacket mapDataPacket, int compressThreshold, List<Integer> versions, CompressorThreadLocal compressorThreadLocal
    ) {
        if (compressThreshold != -1) {
            encodeWithCompression(mapDataPacket, compressThreshold, versions, compressorThreadLocal);
        } else {
            encodeWithoutCompression(mapDataPacket, versions);
        }
    }

    /**
     * For each version, builds the segments one after another in a single reused scratch buffer,
     * deduplicates each by content hash, then picks the frame form by comparing the uncompressed
     * size with the threshold. Sizes are counted without the outer length varint, which the prefix
     * itself carries.
     */
    private void encodeWithCompression(
            MapDataPacket mapDataPacket, int compressThreshold, List<Integer> versions, CompressorThreadLocal compressorThreadLocal
    ) {
        WrappedCompressors wrappedCompressors = compressorThreadLocal.get();
        int compressionLevel = compressorThreadLocal.getCompressionLevel();
        Int2ObjectMap<ByteBuf> prependByHash = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<ByteBufData> commonDataByHash = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<ByteBufData> pixelsDataByHash = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<ByteBuf> adlerByHash = new Int2ObjectOpenHashMap<>();
        // Built once from the level, so every compressed frame shares the same header bytes
        // regardless of version.
        ByteBuf zlibHeaderBuf = createZlibHeader(compressionLevel);
        // Scratch buffer reused for every segment; each segment is copied out of it before it is
        // reset, and it is released in the finally block even when encoding throws.
        ByteBuf tmpBuffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
        Adler32 adler32 = new Adler32();
        try {
            // Keyed by whole-frame hash so versions whose frames come out byte-for-byte equal end
            // up sharing a single PerVersionBufData.
            Int2ObjectMap<PerVersionBufData> samePerVersionBufData = new Int2ObjectOpenHashMap<>();
            for (int version : versions) {
                // Both indices are reset so the next segment starts at offset zero and its hash
                // covers only that segment.
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();

                int packetId = CachedPacket.getPacketId(mapDataPacket, version, Protocol.FILTER);
                DefinedPacket.writeVarInt(packetId, tmpBuffer);
                mapDataPacket.writeCommonData(tmpBuffer, version);
                // The hash is taken before calculateByteBufAndCompress copies the bytes out,
                // because the copy consumes tmpBuffer's readable bytes and a later hash would
                // cover nothing.
                int bufCommonHash = tmpBuffer.hashCode();
                // True selects the Deflater path that leaves the stream open, since the common
                // data is followed by the pixels in the same zlib stream.
                ByteBufData sameBufCommon = calculateByteBufAndCompress(bufCommonHash, tmpBuffer, commonDataByHash, wrappedCompressors, true);
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();

                mapDataPacket.writePixels(tmpBuffer, version);
                int bufPixelsHash = tmpBuffer.hashCode();
                // False selects the Compressor path with the zlib wrapper stripped, so these
                // blocks end the stream started by the common segment.
                ByteBufData sameBufPixels = calculateByteBufAndCompress(bufPixelsHash, tmpBuffer, pixelsDataByHash, wrappedCompressors, false);
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();

                // The checksum covers the uncompressed common bytes, packet id included, followed
                // by the pixels, which is exactly the data inside the concatenated deflate blocks;
                // it is computed for every version even if the frame ends up uncompressed.
                encodeAdler(adler32, tmpBuffer, sameBufCommon.getUncompressed(), sameBufPixels.getUncompressed());
                int bufAdlerHash = tmpBuffer.hashCode();
                ByteBuf sameAdlerBuffer = calculateByteBuf(bufAdlerHash, tmpBuffer, adlerByHash);
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();

                // Size of the payload before compression; for example, a 3-byte common segment and
                // a 16384-byte pixels segment give 16387.
                int uncompressedLength = sameBufCommon.getUncompressed().readableBytes() + sameBufPixels.getUncompressed().readableBytes();

                // At or above the threshold the frame carries deflated segments; below it they go
                // raw with a zero data-length field, so a threshold of 0 compresses every frame.
                if (uncompressedLength >= compressThreshold) {
                    // Marking which copy a frame references decides what releaseUnused frees after
                    // the loop; a segment used in both forms by different versions keeps both
                    // copies.
                    sameBufCommon.setCompressedUsed(true);
                    sameBufPixels.setCompressedUsed(true);

                    // Example: an uncompressed length of 16387 needs a 3-byte varint, so with
                    // compressed parts of 40 and 900 bytes the length is 3 + 2 + 40 + 900 + 4 =
                    // 949, and the prefix written next is varint 949 followed by varint 16387.
                    int packetLength = DefinedPacket.varIntBytes(uncompressedLength)
                            + zlibHeaderBuf.readableBytes()
                            + sameBufCommon.getCompressed().readableBytes()
                            + sameBufPixels.getCompressed().readableBytes()
                            + sameAdlerBuffer.readableBytes(); //do not include packet len in actual

                    //write prepend
                    DefinedPacket.writeVarInt(packetLength, tmpBuffer);
                    DefinedPacket.writeVarInt(uncompressedLength, tmpBuffer);
                    int bufPrependHash = tmpBuffer.hashCode();

                    // Prefixes are deduplicated too, since equal lengths across versions give
                    // equal prefix bytes.
                    ByteBuf samePrependBuffer = calculateByteBuf(bufPrependHash, tmpBuffer, prependByHash);

                    // Each component gets its own retain so the composite holds references
                    // separate from those the maps own; releasing the composite later gives these
                    // back without freeing the shared segments. The order yields a length prefix
                    // followed by one complete zlib stream.
                    CompositeByteBuf compositeByteBuf = IOUtils.allocateCompositeByteBufBySettings(5);
                    compositeByteBuf.addComponent(true, samePrependBuffer.retain());
                    compositeByteBuf.addComponent(true, zlibHeaderBuf.retain());
                    compositeByteBuf.addComponent(true, sameBufCommon.getCompressed().retain());
                    compositeByteBuf.addComponent(true, sameBufPixels.getCompressed().retain());
                    compositeByteBuf.addComponent(true, sameAdlerBuffer.retain());

                    // The segment hashes are kept beside the composite so serialize can write the
                    // frame as references to the tables instead of as bytes.
                    PerVersionBufData perVersionBufData = new PerVersionBufData(compositeByteBuf, true, bufPrependHash, bufCommonHash, bufPixelsHash, bufAdlerHash);
                    // The hash mixes the segment hashes with the composite's content hash; a match
                    // means an earlier version already built the same frame.
                    int perVersionBufDataHash = perVersionBufData.hashCode();
                    PerVersionBufData currentPerVersionBufData = samePerVersionBufData.get(perVersionBufDataHash);
                    // On a match the version points at the existing frame and the fresh composite
                    // is released, which also drops the extra references its components were
                    // given.
                    if (currentPerVersionBufData != null) {
                        packetsPerProtocol.put(version, currentPerVersionBufData);
                        perVersionBufData.release();
                    } else {
                        packetsPerProtocol.put(version, perVersionBufData);
                        samePerVersionBufData.put(perVersionBufDataHash, perVersionBufData);
                    }
                } else {
                    // Below the threshold only the raw copies are referenced, so deflated copies
                    // that no frame marks get freed after the loop.
                    sameBufCommon.setUncompressedUsed(true);
                    sameBufPixels.setUncompressedUsed(true);

                    // Example: raw parts of 3 and 100 bytes give 1 + 3 + 100 = 104, where the
                    // leading 1 is the one-byte varint for the zero data length.
                    int packetLength = DefinedPacket.varIntBytes(0)
                            + sameBufCommon.getUncompressed().readableBytes()
                            + sameBufPixels.getUncompressed().readableBytes(); //do not include packet len in actual

                    //write prepend
                    DefinedPacket.writeVarInt(packetLength, tmpBuffer);
                    // A zero data length marks the body as not compressed.
                    DefinedPacket.writeVarInt(0, tmpBuffer);
                    int bufPrependHash = tmpBuffer.hashCode();

                    ByteBuf samePrependBuffer = calculateByteBuf(bufPrependHash, tmpBuffer, prependByHash);
                    CompositeByteBuf compositeByteBuf = IOUtils.allocateCompositeByteBufBySettings(3);
                    compositeByteBuf.addComponent(true, samePrependBuffer.retain());
                    compositeByteBuf.addComponent(true, sameBufCommon.getUncompressed().retain());
                    compositeByteBuf.addComponent(true, sameBufPixels.getUncompressed().retain());

                    // The adler hash is still recorded although this frame has no trailer;
                    // deserialize ignores it because the compressed flag is false.
                    PerVersionBufData perVersionBufData = new PerVersionBufData(compositeByteBuf, false, bufPrependHash, bufCommonHash, bufPixelsHash, bufAdlerHash);
                    int perVersionBufDataHash = perVersionBufData.hashCode();
                    PerVersionBufData currentPerVersionBufData = samePerVersionBufData.get(perVersionBufDataHash);
                    if (currentPerVersionBufData != null) {
                        packetsPerProtocol.put(version, currentPerVersionBufData);
                        perVersionBufData.release();
                    } else {
                        packetsPerProtocol.put(version, perVersionBufData);
                        samePerVersionBufData.put(perVersionBufDataHash, perVersionBufData);
                    }
                }
            }
        } finally {
            CachedPacket.releaseByteBufSafe(tmpBuffer);
        }
        //unused buffers release
        for (ByteBufData buf : commonDataByHash.values()) {
            buf.releaseUnused();
        }
        for (ByteBufData buf : pixelsDataByHash.values()) {
            buf.releaseUnused();
        }

        // The fields are assigned only after the loop has finished.
        this.zlibHeader = zlibHeaderBuf;
        this.prependByHash = prependByHash;
        this.commonDataByHash = commonDataByHash;
        this.pixelsDataByHash = pixelsDataByHash;
        this.adlerByHash = adlerByHash;
    }

    /**
     * Same segment and deduplication scheme as the compression path, but each frame is just a
     * length varint, the common segment and the pixels segment, with no zlib header or Adler
     * table.
     */
    private void encodeWithoutCompression(
            MapDataPacket mapDataPacket, List<Integer> versions
    ) {
        Int2ObjectMap<ByteBuf> prependByHash = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<ByteBufData> commonDataByHash = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<ByteBufData> pixelsDataByHash = new Int2ObjectOpenHashMap<>();
        ByteBuf tmpBuffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
        try {
            Int2ObjectMap<PerVersionBufData> samePerVersionBufData = new Int2ObjectOpenHashMap<>();
            for (int version : versions) {
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();

                int packetId = CachedPacket.getPacketId(mapDataPacket, version, Protocol.FILTER);
                DefinedPacket.writeVarInt(packetId, tmpBuffer);
                mapDataPacket.writeCommonData(tmpBuffer, version);
                int bufCommonHash = tmpBuffer.hashCode();
                // calculateByteBufData only copies, so each ByteBufData here has a null compressed
                // part.
                ByteBufData sameBufCommon = calculateByteBufData(bufCommonHash, tmpBuffer, commonDataByHash);
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();

                mapDataPacket.writePixels(tmpBuffer, version);
                int bufPixelsHash = tmpBuffer.hashCode();
                ByteBufData sameBufPixels = calculateByteBufData(bufPixelsHash, tmpBuffer, pixelsDataByHash);
                tmpBuffer.resetReaderIndex();
                tmpBuffer.resetWriterIndex();

                // With the uncompressed flags set and the compressed parts null, the release loops
                // after the frame loop free nothing from these maps.
                sameBufCommon.setUncompressedUsed(true);
                sameBufPixels.setUncompressedUsed(true);
                // Example: 3 + 100 gives 103, written as a one-byte varint prefix; this layout has
                // no data-length field.
                int length = sameBufCommon.getUncompressed().readableBytes() + sameBufPixels.getUncompressed().readableBytes(); //do not include packet len in actual
                //write prepend
                DefinedPacket.writeVarInt(length, tmpBuffer);
                int bufPrependHash = tmpBuffer.hashCode();

                ByteBuf sameBufPrepend = calculateByteBuf(bufPrependHash, tmpBuffer, prependByHash);
                CompositeByteBuf compositeByteBuf = IOUtils.allocateCompositeByteBufBySettings(3);
                compositeByteBuf.addComponent(true, sameBufPrepend.retain());
                compositeByteBuf.addComponent(true, sameBufCommon.getUncompressed().retain());
                compositeByteBuf.addComponent(true, sameBufPixels.getUncompressed().retain());

                // 0 is recorded as the adler hash because this layout has no trailer.
                PerVersionBufData perVersionBufData = new PerVersionBufData(compositeByteBuf, false, bufPrependHash, bufCommonHash, bufPixelsHash, 0);
                int perVersionBufDataHash = perVersionBufData.hashCode();
                PerVersionBufData currentPerVersionBufData = samePerVersionBufData.get(perVersionBufDataHash);
                if (currentPerVersionBufData != null) {
                    packetsPerProtocol.put(version, currentPerVersionBufData);
                    perVersionBufData.release();
                } else {
                    packetsPerProtocol.put(version, perVersionBufData);
                    samePerVersionBufData.put(perVersionBufDataHash, perVersionBufData);
                }
            }
        } finally {
            CachedPacket.releaseByteBufSafe(tmpBuffer);
        }
        //unused buffers release
        for (ByteBufData buf : commonDataByHash.values()) {
            buf.releaseUnused();
        }
        for (ByteBufData buf : pixelsDataByHash.values()) {
            buf.releaseUnused();
        }

        // zlibHeader and adlerByHash stay null here, and serialize writes the Adler table with a
        // count of zero.
        this.prependByHash = prependByHash;
        this.commonDataByHash = commonDataByHash;
        this.pixelsDataByHash = pixelsDataByHash;
    }

    /**
     * Returns the stored entry for this hash, or copies the readable bytes of buf into a buffer
     * sized exactly for them and stores it. The copy advances buf's reader index, so callers hash
     * before calling and reset afterwards. Any segment that shares the hash gets the stored entry
     * back.
     */
    private ByteBufData calculateByteBufData(int hash, ByteBuf buf, Int2ObjectMap<ByteBufData> cache) {
        ByteBufData sameBufCommon = cache.get(hash);
        if (sameBufCommon == null) {
            ByteBuf newBuf = IOUtils.allocateByteBufBySettings(buf.readableBytes());
            newBuf.writeBytes(buf);

            ByteBufData newByteBufData = new ByteBufData(newBuf, null);
            cache.put(hash, newByteBufData);
            sameBufCommon = newByteBufData;
        }
        return sameBufCommon;
    }

    /**
     * Same lookup-or-copy as calculateByteBufData, but for plain buffers such as prefixes and
     * Adler trailers.
     */
    private ByteBuf calculateByteBuf(int hash, ByteBuf buf, Int2ObjectMap<ByteBuf> cache) {
        ByteBuf sameBufCommon = cache.get(hash);
        if (sameBufCommon == null) {
            ByteBuf newBuf = IOUtils.allocateByteBufBySettings(buf.readableBytes());
            newBuf.writeBytes(buf);
            cache.put(hash, newBuf);
            sameBufCommon = newBuf;
        }
        return sameBufCommon;
    }

    /**
     * Compresses a segment only the first time its hash is seen, so each distinct segment is
     * deflated once however many versions share it. skipEndBlock picks a sync-flushed Deflater
     * stream left unterminated for segments followed by more data, or a full Compressor run with
     * the zlib wrapper cut off for the last segment.
     */
    private ByteBufData calculateByteBufAndCompress(int hash, ByteBuf buf, Int2ObjectMap<ByteBufData> cache, WrappedCompressors wrappedCompressors, boolean skipEndBlock) {
        ByteBufData sameBufCommon = cache.get(hash);
        if (sameBufCommon == null) {
            ByteBuf newBuf = IOUtils.allocateByteBufBySettings(buf.readableBytes());
            newBuf.writeBytes(buf);
            ByteBufData byteBufData;
            if (!skipEndBlock) {
                ByteBuf compressedOut = IOUtils.getByteBufAllocatorBySettings().directBuffer(newBuf.readableBytes());
                try {
                    // A retained duplicate has its own reader index, so compressing it leaves
                    // newBuf fully readable as the uncompressed copy.
                    ByteBuf retainedDuplicate = newBuf.retainedDuplicate();
                    try {
                        Compressor compressor = wrappedCompressors.getCompressor();
                        // makeCorrect may hand back a different buffer for the compressor, which
                        // the finally below releases after deflate.
                        ByteBuf compatibleIn = ByteBufAllocationUtils.makeCorrect(IOUtils.getByteBufAllocatorBySettings(), compressor, retainedDuplicate);
                        try {
                            compressor.deflate(compatibleIn, compressedOut);
                        } catch (DataFormatException e) {
                            throw new RuntimeException(e);
                        } finally {
                            CachedPacket.releaseByteBufSafe(compatibleIn);
                        }
                        // strip the 2-byte zlib header and the 4-byte adler32 trailer
                        ByteBuf newCompressedOut = IOUtils.allocateByteBufBySettings(compressedOut.readableBytes() - 6);
                        // Skipping 2 bytes and pulling the writer index back by 4 leaves only the
                        // deflate blocks readable; for example, 20 bytes of output yield 14 copied
                        // into newCompressedOut. The frame supplies its own header and trailer
                        // from zlibHeader and encodeAdler instead.
                        compressedOut.skipBytes(2);
                        int writerIndex = compressedOut.writerIndex();
                        compressedOut.writerIndex(writerIndex - 4);
                        newCompressedOut.writeBytes(compressedOut);
                        byteBufData = new ByteBufData(newBuf, newCompressedOut);
                    } finally {
                        CachedPacket.releaseByteBufSafe(retainedDuplicate);
                    }
                } finally {
                    // compressedOut is freed on every path; only the trimmed copy is kept.
                    CachedPacket.releaseByteBufSafe(compressedOut);
                }
            } else {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ByteBuf compressed = IOUtils.allocateByteBufBySettings();
                Deflater deflater = wrappedCompressors.getDeflater();
                // The third argument turns on sync-flush mode, so flush emits all pending input as
                // complete, byte-aligned blocks without a final block, leaving the stream open for
                // the pixel blocks that follow.
                try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater, true)) {
                    ByteBuf retainedDuplicate = newBuf.retainedDuplicate();
                    try {
                        int readableBytes = retainedDuplicate.readableBytes();
                        for (int i = 0; i < readableBytes; i++) {
                            deflaterOutputStream.write(retainedDuplicate.readByte());
                        }
                        deflaterOutputStream.flush();
                        // Bytes are copied before try-with-resources closes the stream; close
                        // calls finish, whose end-of-stream output lands in byteArrayOutputStream
                        // after this copy and is never used.
                        compressed.writeBytes(byteArrayOutputStream.toByteArray());
                    } finally {
                        CachedPacket.releaseByteBufSafe(retainedDuplicate);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    // A Deflater passed into DeflaterOutputStream is not ended by close, so it is
                    // reset here so that the next segment starts with no history or pending state.
                    deflater.reset();
                }
                byteBufData = new ByteBufData(newBuf, compressed);
            }
            // Stored under the hash whether or not the compressed copy is used later;
            // releaseUnused settles that after encoding.
            cache.put(hash, byteBufData);
            sameBufCommon = byteBufData;
        }
        return sameBufCommon;
    }

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        return packetsPerProtocol.get(protocol).getCompositeByteBuf();
    }

    @Override
    public void release() {
        for (PerVersionBufData perVersionBufData : packetsPerProtocol.values()) {
            perVersionBufData.release();
        }
        if (zlibHeader != null) {
            CachedPacket.releaseByteBufSafe(zlibHeader);
            zlibHeader = null;
        }
        if (prependByHash != null) {
            for (ByteBuf buf : prependByHash.values()) {
                CachedPacket.releaseByteBufSafe(buf);
            }
            prependByHash = null;
        }
        if (adlerByHash != null) {
            for (ByteBuf buf : adlerByHash.values()) {
                CachedPacket.releaseByteBufSafe(buf);
            }
            adlerByHash = null;
        }
        if (commonDataByHash != null) {
            for (ByteBufData byteBufData : commonDataByHash.values()) {
                byteBufData.releaseAll();
            }
            commonDataByHash = null;
        }
        if (pixelsDataByHash != null) {
            for (ByteBufData byteBufData : pixelsDataByHash.values()) {
                byteBufData.releaseAll();
            }
            pixelsDataByHash = null;
        }
    }

    @Override
    public boolean isForceCopyOnOnlineMode() {
        return true;
    }

    /**
     * The header is derived from the level reported by compressorThreadLocal rather than read from
     * compressor output.
     */
    private static ByteBuf createZlibHeader(int compressionLevel) {
        ByteBuf header = IOUtils.allocateByteBufBySettings(2, 2);
        final byte cm = 0x08;//low 4 bits = CM = 8, high 4 bits = CINFO = 7
        header.writeByte(cm + (7 << 4));
        header.writeByte(getFLGByCompression(compressionLevel));
        return header;
    }

    /**
     * Levels are grouped into four FLG bytes by range: 0–1, 2–5, 6 and 7–9. Anything outside 0–9
     * throws IllegalStateException, which aborts encoding.
     */
    private static byte getFLGByCompression(int compression) {
        switch (compression) {
            case 0:
            case 1:
                return 0x01;
            case 2:
            case 3:
            case 4:
            case 5:
                return 0x5e;
            case 6:
                return -100;
            case 7:
            case 8:
            case 9:
                return -38;
            default:
                throw new IllegalStateException("Compression " + compression + " is not supported.");
        }
    }

    /**
     * Resets first because one Adler32 instance serves every version in the loop. getBytes copies
     * without moving the reader indices, so the segments stay readable for the frames.
     */
    private static void encodeAdler(Adler32 adler32, ByteBuf output, ByteBuf firstBuf, ByteBuf secondBuf) {
        adler32.reset();

        byte[] first = ByteBufUtil.getBytes(firstBuf);
        adler32.update(first, 0, first.length);

        byte[] second = ByteBufUtil.getBytes(secondBuf);
        adler32.update(second, 0, second.length);

        // Adler-32 fits in 32 bits, so the int cast keeps every bit. Bytes go out most significant
        // first, as the zlib trailer requires, and writeByte keeps only the low 8 bits of each
        // shift.
        int sum = (int) adler32.getValue();

        output.writeByte(sum >> 24);
        output.writeByte(sum >> 16);
        output.writeByte(sum >> 8);
        output.writeByte(sum);
    }

    /**
     * Reads the layout serialize writes, in the same order: header, prefix table, common table,
     * pixels table, Adler table, then one record per version that names its segments by hash.
     * Frames are rebuilt by retaining the shared segments into new composites, with the same
     * whole-frame deduplication as encoding. A record naming a missing hash throws
     * IllegalStateException.
     */
    public static CachedMapDataPacket deserialize(ByteBuf input) {
        ByteBuf zlibHeader = IOUtils.getAndReadByteArray(input);
        Int2ObjectMap<ByteBuf> prependByHash = new Int2ObjectOpenHashMap<>();
        int i, hash;
        ByteBuf data;
        int prependByHashSize = input.readInt();
        for (i = 0; i < prependByHashSize; i++) {
            hash = input.readInt();
            data = IOUtils.getAndReadByteArray(input);
            prependByHash.put(hash, data);
        }

        Int2ObjectMap<ByteBufData> commonDataByHash = new Int2ObjectOpenHashMap<>();
        ByteBuf uncompressed;
        ByteBuf compressed;
        int commonDataByHashSize = input.readInt();
        for (i = 0; i < commonDataByHashSize; i++) {
            hash = input.readInt();
            uncompressed = IOUtils.getAndReadByteArray(input);
            compressed = IOUtils.getAndReadByteArray(input);
            ByteBufData byteBufData = new ByteBufData(uncompressed, compressed);
            // A null read means that copy is absent, so the used flags mirror which copies
            // survived encoding.
            byteBufData.setUncompressedUsed(uncompressed != null);
            byteBufData.setCompressedUsed(compressed != null);
            commonDataByHash.put(hash, byteBufData);
        }

        Int2ObjectMap<ByteBufData> pixelsDataByHash = new Int2ObjectOpenHashMap<>();
        int pixelsDataByHashSize = input.readInt();
        for (i = 0; i < pixelsDataByHashSize; i++) {
            hash = input.readInt();
            uncompressed = IOUtils.getAndReadByteArray(input);
            compressed = IOUtils.getAndReadByteArray(input);
            ByteBufData byteBufData = new ByteBufData(uncompressed, compressed);
            byteBufData.setUncompressedUsed(uncompressed != null);
            byteBufData.setCompressedUsed(compressed != null);
            pixelsDataByHash.put(hash, byteBufData);
        }

        // Left null when the count is zero, matching the uncompressed layout, for which serialize
        // writes 0.
        Int2ObjectMap<ByteBuf> adlerByHash = null;
        int adlerByHashSize = input.readInt();
        if (adlerByHashSize > 0) {
            adlerByHash = new Int2ObjectOpenHashMap<>();
        }
        for (i = 0; i < adlerByHashSize; i++) {
            hash = input.readInt();
            data = IOUtils.getAndReadByteArray(input);
            adlerByHash.put(hash, data);
        }

        int version;
        boolean frameCompressed;
        int prependHash;
        ByteBuf prependBuf;
        int commonHash;
        ByteBufData commonBufData;
        int pixelHash;
        ByteBufData pixelsBufData;
        int adlerHash;

        Int2ObjectMap<PerVersionBufData> samePerVersionBufData = new Int2ObjectOpenHashMap<>();
        Int2ObjectMap<PerVersionBufData> packetsPerProtocol = new Int2ObjectOpenHashMap<>();
        int versionSize = input.readInt();
        for (i = 0; i < versionSize; i++) {
            version = input.readInt();
            frameCompressed = input.readBoolean();
            prependHash = input.readInt();
            prependBuf = prependByHash.get(prependHash);
            if (prependBuf == null) {
                throw new IllegalStateException("Prepend hash " + prependHash + " not found for version " + version);
            }
            commonHash = input.readInt();
            commonBufData = commonDataByHash.get(commonHash);
            if (commonBufData == null) {
                throw new IllegalStateException("Common hash " + commonHash + " not found for version " + version);
            }
            pixelHash = input.readInt();
            pixelsBufData = pixelsDataByHash.get(pixelHash);
            if (pixelsBufData == null) {
                throw new IllegalStateException("Pixels hash " + pixelHash + " not found for version " + version);
            }
            adlerHash = input.readInt();
            // A compressed frame is rebuilt only when the header and Adler table exist; otherwise
            // the record falls back to the raw layout using the uncompressed copies.
            if (frameCompressed && zlibHeader != null && adlerByHash != null) {
                ByteBuf adlerBuf = adlerByHash.get(adlerHash);
                if (adlerBuf == null) {
                    throw new IllegalStateException("Adler hash " + adlerHash + " not found for version " + version);
                }
                CompositeByteBuf compositeByteBuf = IOUtils.allocateCompositeByteBufBySettings(5);
                compositeByteBuf.addComponent(true, prependBuf.retain());
                compositeByteBuf.addComponent(true, zlibHeader.retain());
                compositeByteBuf.addComponent(true, commonBufData.getCompressed().retain());
                compositeByteBuf.addComponent(true, pixelsBufData.getCompressed().retain());
                compositeByteBuf.addComponent(true, adlerBuf.retain());
                PerVersionBufData perVersionBufData = new PerVersionBufData(compositeByteBuf, true, prependHash, commonHash, pixelHash, adlerHash);
                int perVersionBufDataHash = perVersionBufData.hashCode();
                PerVersionBufData currentPerVersionBufData = samePerVersionBufData.get(perVersionBufDataHash);
                if (currentPerVersionBufData != null) {
                    packetsPerProtocol.put(version, currentPerVersionBufData);
                    perVersionBufData.release();
                } else {
                    packetsPerProtocol.put(version, perVersionBufData);
                    samePerVersionBufData.put(perVersionBufDataHash, perVersionBufData);
                }
            } else {
                CompositeByteBuf compositeByteBuf = IOUtils.allocateCompositeByteBufBySettings(3);
                compositeByteBuf.addComponent(true, prependBuf.retain());
                compositeByteBuf.addComponent(true, commonBufData.getUncompressed().retain());
                compositeByteBuf.addComponent(true, pixelsBufData.getUncompressed().retain());
                PerVersionBufData perVersionBufData = new PerVersionBufData(compositeByteBuf, false, prependHash, commonHash, pixelHash, adlerHash);
                int perVersionBufDataHash = perVersionBufData.hashCode();
                PerVersionBufData currentPerVersionBufData = samePerVersionBufData.get(perVersionBufDataHash);
                if (currentPerVersionBufData != null) {
                    packetsPerProtocol.put(version, currentPerVersionBufData);
                    perVersionBufData.release();
                } else {
                    packetsPerProtocol.put(version, perVersionBufData);
                    samePerVersionBufData.put(perVersionBufDataHash, perVersionBufData);
                }
            }
        }

        // The fresh instance's empty map from the field initializer is replaced by the rebuilt
        // one.
        CachedMapDataPacket cachedMapDataPacket = new CachedMapDataPacket();
        cachedMapDataPacket.setPacketsPerProtocol(packetsPerProtocol);
        cachedMapDataPacket.setZlibHeader(zlibHeader);
        cachedMapDataPacket.setPrependByHash(prependByHash);
        cachedMapDataPacket.setCommonDataByHash(commonDataByHash);
        cachedMapDataPacket.setPixelsDataByHash(pixelsDataByHash);
        cachedMapDataPacket.setAdlerByHash(adlerByHash);
        return cachedMapDataPacket;
    }

    /**
     * Writes each segment once, then per-version records of hashes, so shared segments are stored
     * a single time. After release the maps are null and this throws NullPointerException.
     */
    public void serialize(ByteBuf output) {
        IOUtils.writeByteArray(output, zlibHeader);
        {
            ObjectSet<Int2ObjectMap.Entry<ByteBuf>> prependedByHash = prependByHash.int2ObjectEntrySet();
            output.writeInt(prependedByHash.size());
            for (Int2ObjectMap.Entry<ByteBuf> entry : prependedByHash) {
                output.writeInt(entry.getIntKey());
                IOUtils.writeByteArray(output, entry.getValue());
            }
        }

        {
            ObjectSet<Int2ObjectMap.Entry<ByteBufData>> commonsByHash = commonDataByHash.int2ObjectEntrySet();
            output.writeInt(commonsByHash.size());
            for (Int2ObjectMap.Entry<ByteBufData> entry : commonsByHash) {
                output.writeInt(entry.getIntKey());
                ByteBufData byteBufData = entry.getValue();
                // Both copies are written even if one was freed after encoding; deserialize
                // derives the used flags from which ones read back non-null.
                IOUtils.writeByteArray(output, byteBufData.getUncompressed());
                IOUtils.writeByteArray(output, byteBufData.getCompressed());
            }
        }

        {
            ObjectSet<Int2ObjectMap.Entry<ByteBufData>> pixelsDataByHash = this.pixelsDataByHash.int2ObjectEntrySet();
            output.writeInt(pixelsDataByHash.size());
            for (Int2ObjectMap.Entry<ByteBufData> entry : pixelsDataByHash) {
                output.writeInt(entry.getIntKey());
                ByteBufData byteBufData = entry.getValue();
                IOUtils.writeByteArray(output, byteBufData.getUncompressed());
                IOUtils.writeByteArray(output, byteBufData.getCompressed());
            }
        }

        if (adlerByHash != null) {
            ObjectSet<Int2ObjectMap.Entry<ByteBuf>> adlerByHash = this.adlerByHash.int2ObjectEntrySet();
            output.writeInt(adlerByHash.size());
            for (Int2ObjectMap.Entry<ByteBuf> entry : adlerByHash) {
                output.writeInt(entry.getIntKey());
                IOUtils.writeByteArray(output, entry.getValue());
            }
        } else {
            // A zero count lets deserialize leave adlerByHash null.
            output.writeInt(0);
        }

        // Several versions may point at the same frame, and each still gets its own record.
        ObjectSet<Int2ObjectMap.Entry<PerVersionBufData>> packetsPerProtocol = this.packetsPerProtocol.int2ObjectEntrySet();
        output.writeInt(packetsPerProtocol.size());
        for (Int2ObjectMap.Entry<PerVersionBufData> entry : packetsPerProtocol) {
            output.writeInt(entry.getIntKey());

            PerVersionBufData perVersionBufData = entry.getValue();
            // The layout flag and segment hashes are enough for deserialize to reassemble the
            // frame from the tables written above.
            output.writeBoolean(perVersionBufData.isCompressed());
            output.writeInt(perVersionBufData.getPrependHash());
            output.writeInt(perVersionBufData.getCommonHash());
            output.writeInt(perVersionBufData.getPixelHash());
            output.writeInt(perVersionBufData.getAdlerHash());
        }
    }

    public Int2ObjectMap<PerVersionBufData> getPacketsPerProtocol() {
        return this.packetsPerProtocol;
    }

    public ByteBuf getZlibHeader() {
        return this.zlibHeader;
    }

    public Int2ObjectMap<ByteBuf> getPrependByHash() {
        return this.prependByHash;
    }

    public Int2ObjectMap<ByteBufData> getCommonDataByHash() {
        return this.commonDataByHash;
    }

    public Int2ObjectMap<ByteBufData> getPixelsDataByHash() {
        return this.pixelsDataByHash;
    }

    public Int2ObjectMap<ByteBuf> getAdlerByHash() {
        return this.adlerByHash;
    }

    /**
     * These setters replace state without releasing what was held; deserialize uses them on a
     * fresh instance.
     */
    public void setPacketsPerProtocol(Int2ObjectMap<PerVersionBufData> packetsPerProtocol) {
        this.packetsPerProtocol = packetsPerProtocol;
    }

    public void setZlibHeader(ByteBuf zlibHeader) {
        this.zlibHeader = zlibHeader;
    }

    public void setPrependByHash(Int2ObjectMap<ByteBuf> prependByHash) {
        this.prependByHash = prependByHash;
    }

    public void setCommonDataByHash(Int2ObjectMap<ByteBufData> commonDataByHash) {
        this.commonDataByHash = commonDataByHash;
    }

    public void setPixelsDataByHash(Int2ObjectMap<ByteBufData> pixelsDataByHash) {
        this.pixelsDataByHash = pixelsDataByHash;
    }

    public void setAdlerByHash(Int2ObjectMap<ByteBuf> adlerByHash) {
        this.adlerByHash = adlerByHash;
    }

    /**
     * Pairs the raw and deflated copies of one segment with flags saying which copy some frame
     * references, so releaseUnused can free the other after encoding.
     */
    private static class ByteBufData {
        private ByteBuf uncompressed;
        private ByteBuf compressed;
        private boolean uncompressedUsed = false;
        private boolean compressedUsed = false;

        public ByteBufData(ByteBuf uncompressed, ByteBuf compressed) {
            this.uncompressed = uncompressed;
            this.compressed = compressed;
        }

        /**
         * The field is nulled after release, so repeated calls, or releaseAll after releaseUnused,
         * skip a buffer already given back.
         */
        public void releaseUncompressed() {
            if (uncompressed == null) {
                return;
            }
            CachedPacket.releaseByteBufSafe(uncompressed);
            uncompressed = null;
        }

        public void releaseCompressed() {
            if (compressed == null) {
                return;
            }
            CachedPacket.releaseByteBufSafe(compressed);
            compressed = null;
        }

        /**
         * Meant for after encoding has set the flags; before that both flags are false and this
         * would free both copies.
         */
        public void releaseUnused() {
            if (!uncompressedUsed) {
                releaseUncompressed();
            }
            if (!compressedUsed) {
                releaseCompressed();
            }
        }

        public void releaseAll() {
            releaseUncompressed();
            releaseCompressed();
        }

        public ByteBuf getUncompressed() {
            return uncompressed;
        }

        public ByteBuf getCompressed() {
            return compressed;
        }

        public boolean isUncompressedUsed() {
            return uncompressedUsed;
        }

        public boolean isCompressedUsed() {
            return compressedUsed;
        }

        public void setUncompressed(ByteBuf uncompressed) {
            this.uncompressed = uncompressed;
        }

        public void setCompressed(ByteBuf compressed) {
            this.compressed = compressed;
        }

        public void setUncompressedUsed(boolean uncompressedUsed) {
            this.uncompressedUsed = uncompressedUsed;
        }

        public void setCompressedUsed(boolean compressedUsed) {
            this.compressedUsed = compressedUsed;
        }

        /**
         * Compares both flags and both buffers, the buffers by readable content as ByteBuf.equals
         * defines it.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ByteBufData)) return false;
            final ByteBufData other = (ByteBufData) o;
            if (!other.canEqual(this)) return false;
            if (this.isUncompressedUsed() != other.isUncompressedUsed()) return false;
            if (this.isCompressedUsed() != other.isCompressedUsed()) return false;
            final Object this$uncompressed = this.getUncompressed();
            final Object other$uncompressed = other.getUncompressed();
            if (this$uncompressed == null ? other$uncompressed != null : !this$uncompressed.equals(other$uncompressed))
                return false;
            final Object this$compressed = this.getCompressed();
            final Object other$compressed = other.getCompressed();
            if (this$compressed == null ? other$compressed != null : !this$compressed.equals(other$compressed))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ByteBufData;
        }

        /**
         * Mixes the flags with the buffer content hashes, so the value changes whenever a flag is
         * set or a buffer is released.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isUncompressedUsed() ? 79 : 97);
            result = result * PRIME + (this.isCompressedUsed() ? 79 : 97);
            final Object $uncompressed = this.getUncompressed();
            result = result * PRIME + ($uncompressed == null ? 43 : $uncompressed.hashCode());
            final Object $compressed = this.getCompressed();
            result = result * PRIME + ($compressed == null ? 43 : $compressed.hashCode());
            return result;
        }

        public String toString() {
            return "CachedMapDataPacket.ByteBufData(uncompressed=" + this.getUncompressed() + ", compressed=" + this.getCompressed() + ", uncompressedUsed=" + this.isUncompressedUsed() + ", compressedUsed=" + this.isCompressedUsed() + ")";
        }
    }

    /**
     * One version's ready frame plus the hashes of the segments it was built from; the hashes are
     * what serialize stores.
     */
    private static final class PerVersionBufData {
        private final CompositeByteBuf compositeByteBuf;
        private final boolean compressed;
        private final int prependHash;
        private final int commonHash;
        private final int pixelHash;
        private final int adlerHash;

        /**
         * Releasing the composite gives back the references its components were given when it was
         * built, leaving the maps' own references in place.
         */
        public void release() {
            CachedPacket.releaseByteBufSafe(compositeByteBuf);
        }

        public PerVersionBufData(CompositeByteBuf compositeByteBuf, boolean compressed, int prependHash, int commonHash, int pixelHash, int adlerHash) {
            this.compositeByteBuf = compositeByteBuf;
            this.compressed = compressed;
            this.prependHash = prependHash;
            this.commonHash = commonHash;
            this.pixelHash = pixelHash;
            this.adlerHash = adlerHash;
        }

        public CompositeByteBuf getCompositeByteBuf() {
            return this.compositeByteBuf;
        }

        public boolean isCompressed() {
            return this.compressed;
        }

        public int getPrependHash() {
            return this.prependHash;
        }

        public int getCommonHash() {
            return this.commonHash;
        }

        public int getPixelHash() {
            return this.pixelHash;
        }

        public int getAdlerHash() {
            return this.adlerHash;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof PerVersionBufData)) return false;
            final PerVersionBufData other = (PerVersionBufData) o;
            if (this.isCompressed() != other.isCompressed()) return false;
            if (this.getPrependHash() != other.getPrependHash()) return false;
            if (this.getCommonHash() != other.getCommonHash()) return false;
            if (this.getPixelHash() != other.getPixelHash()) return false;
            if (this.getAdlerHash() != other.getAdlerHash()) return false;
            final Object this$compositeByteBuf = this.getCompositeByteBuf();
            final Object other$compositeByteBuf = other.getCompositeByteBuf();
            if (this$compositeByteBuf == null ? other$compositeByteBuf != null : !this$compositeByteBuf.equals(other$compositeByteBuf))
                return false;
            return true;
        }

        /**
         * Used as the key of the whole-frame deduplication maps; frames with the same layout flag,
         * segment hashes and content bytes produce the same value.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isCompressed() ? 79 : 97);
            result = result * PRIME + this.getPrependHash();
            result = result * PRIME + this.getCommonHash();
            result = result * PRIME + this.getPixelHash();
            result = result * PRIME + this.getAdlerHash();
            final Object $compositeByteBuf = this.getCompositeByteBuf();
            result = result * PRIME + ($compositeByteBuf == null ? 43 : $compositeByteBuf.hashCode());
            return result;
        }

        public String toString() {
            return "CachedMapDataPacket.PerVersionBufData(compositeByteBuf=" + this.getCompositeByteBuf() + ", compressed=" + this.isCompressed() + ", prependHash=" + this.getPrependHash() + ", commonHash=" + this.getCommonHash() + ", pixelHash=" + this.getPixelHash() + ", adlerHash=" + this.getAdlerHash() + ")";
        }
    }
}
