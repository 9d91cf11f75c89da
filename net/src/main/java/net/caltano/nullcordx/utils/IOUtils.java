/*
 * Buffer helpers for cached packets: length-prefixed byte arrays and strings, whole-buffer
 * compression, and allocation whose pooling and direct-or-heap choice follow configuration read at
 * each call. Writers put a 4-byte big-endian length before the data and readers consume it, so
 * each reader must match the writer that produced the bytes. Also holds the shared per-thread
 * compressor set, which can be swapped for one at a new level.
 */
package net.caltano.nullcordx.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.util.internal.PlatformDependent;

import java.nio.charset.StandardCharsets;

import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.natives.ByteBufAllocationUtils;
import net.caltano.nullcordx.natives.Natives;
import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.Decompressor;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class IOUtils {
    @NotNull
    private static CompressorThreadLocal compressorThreadLocal = new CompressorThreadLocal(6);
    // Both allocators are built once, preferring direct memory only when Netty reports the
    // platform favors it. The explicit directBuffer and heapBuffer calls below bypass that
    // preference.
    private static final ByteBufAllocator UNPOOLED_BYTE_BUF_ALLOCATOR = new UnpooledByteBufAllocator(PlatformDependent.directBufferPreferred());
    private static final ByteBufAllocator POOLED_BYTE_BUF_ALLOCATOR = new PooledByteBufAllocator(PlatformDependent.directBufferPreferred());

    public static void setNewCompressorThreadLocal(int compressionLevel) {
        // Closes every compressor the old instance created before dropping it. Threads then get
        // compressors at the new level on their next get(), since the new ThreadLocal holds no
        // values yet.
        compressorThreadLocal.closeCompressors();
        compressorThreadLocal = new CompressorThreadLocal(compressionLevel);
    }

    public static ByteBuf compress(@NotNull ByteBuf in) throws Exception {
        // The output is always a direct buffer sized to the input and grows as needed; the caller
        // owns it and must release it.
        ByteBuf out = IOUtils.getByteBufAllocatorBySettings().directBuffer(in.readableBytes());
        // The level comes from the cached-packet configuration, not from compressorThreadLocal,
        // and a new compressor is created and closed on each call.
        try (Compressor compressor = Natives.getCachedPacketCompressorFactory().createCompressor(ConfigSettings.IMP.PERFORMANCE.COMPRESSION.CACHED_PACKET.LEVEL)) {
            ByteBuf compatibleIn = ByteBufAllocationUtils.makeCorrect(IOUtils.getByteBufAllocatorBySettings(), compressor, in);
            try {
                // Layout is a 4-byte uncompressed length followed by the deflated bytes; e.g.
                // 1,000 input bytes start the output with the int 1000.
                out.writeInt(compatibleIn.readableBytes());
                compressor.deflate(compatibleIn, out);
            } finally {
                // Released in finally so the converted input is freed even if deflate throws.
                CachedPacket.releaseByteBufSafe(compatibleIn);
            }
        }

        return out;
    }

    public static ByteBuf decompress(@NotNull ByteBuf in) throws Exception {
        ByteBuf out = IOUtils.getByteBufAllocatorBySettings().directBuffer(in.readableBytes());
        try (Decompressor decompressor = Natives.getCachedPacketCompressorFactory().createDecompressor()) {
            ByteBuf compatibleIn = ByteBufAllocationUtils.makeCorrect(IOUtils.getByteBufAllocatorBySettings(), decompressor, in);
            try {
                // Reads the length prefix that compress wrote, so inflate knows the expected
                // uncompressed size.
                int uncompressed = compatibleIn.readInt();
                decompressor.inflate(compatibleIn, out, uncompressed);
            } finally {
                CachedPacket.releaseByteBufSafe(compatibleIn);
            }
        }

        return out;
    }

    public static void writeByteArray(ByteBuf buf, ByteBuf source) {
        if (source == null) {
            // Null is written as length 0, the same as an empty buffer; getAndReadByteArray reads
            // both back as null.
            buf.writeInt(0);
            return;
        }

        int size = source.readableBytes();
        buf.writeInt(size);
        buf.writeBytes(source);
    }

    public static void writeByteArray(ByteBuf buf, byte[] source) {
        int size = source.length;
        buf.writeInt(size);
        buf.writeBytes(source);
    }

    public static byte[] readByteArray(ByteBuf buf) {
        int size = buf.readInt();
        // A negative length throws NegativeArraySizeException, and a length beyond the readable
        // bytes makes readByte throw.
        byte[] newData = new byte[size];
        for (int i = 0; i < size; i++) {
            newData[i] = buf.readByte();
        }
        return newData;
    }

    public static void readByteArray(ByteBuf input, ByteBuf output) {
        int size = input.readInt();
        for (int i = 0; i < size; i++) {
            output.writeByte(input.readByte());
        }
    }

    public static ByteBuf getAndReadByteArray(ByteBuf input) {
        int size = input.readInt();
        // Size 0 yields null rather than an empty buffer, matching how writeByteArray stores null.
        if (size == 0) return null;
        ByteBuf newBuf = allocateByteBufBySettings(size);
        for (int i = 0; i < size; i++) {
            newBuf.writeByte(input.readByte());
        }
        return newBuf;
    }

    public static String readString(@NotNull ByteBuf out) {
        byte[] bytes = readByteArray(out);
        String string = new String(bytes, StandardCharsets.UTF_8);
        // Empty text becomes null, so writeString(null) and writeString("") both read back as
        // null.
        if (string.isEmpty()) {
            return null;
        }
        return string;
    }

    public static void writeString(String string, ByteBuf buffer) {
        if (string == null) {
            string = "";
        }

        // E.g. "hi" is written as the int 2 followed by its two UTF-8 bytes.
        byte[] answerBytes = string.getBytes(StandardCharsets.UTF_8);
        writeByteArray(buffer, answerBytes);
    }

    public static CompositeByteBuf allocateCompositeByteBufBySettings(int maxSize) {
        // Direct or heap is chosen on every call, so changing the settings affects only later
        // allocations.
        return ConfigSettings.IMP.PERFORMANCE.CACHE_PACKETS_IN_DIRECT_MEMORY ?
                getByteBufAllocatorBySettings().compositeDirectBuffer(maxSize) : getByteBufAllocatorBySettings().compositeHeapBuffer(maxSize);
    }

    public static CompositeByteBuf allocateCompositeByteBufBySettings() {
        return ConfigSettings.IMP.PERFORMANCE.CACHE_PACKETS_IN_DIRECT_MEMORY ?
                getByteBufAllocatorBySettings().compositeDirectBuffer() : getByteBufAllocatorBySettings().compositeHeapBuffer();
    }

    public static ByteBuf allocateByteBufBySettings(int initialSize, int maxSize) {
        return ConfigSettings.IMP.PERFORMANCE.CACHE_PACKETS_IN_DIRECT_MEMORY ?
                getByteBufAllocatorBySettings().directBuffer(initialSize, maxSize) : getByteBufAllocatorBySettings().heapBuffer(initialSize, maxSize);
    }

    public static ByteBuf allocateByteBufBySettings(int initialSize) {
        return ConfigSettings.IMP.PERFORMANCE.CACHE_PACKETS_IN_DIRECT_MEMORY ?
                getByteBufAllocatorBySettings().directBuffer(initialSize) : getByteBufAllocatorBySettings().heapBuffer(initialSize);
    }

    public static ByteBuf allocateByteBufBySettings() {
        return ConfigSettings.IMP.PERFORMANCE.CACHE_PACKETS_IN_DIRECT_MEMORY ?
                getByteBufAllocatorBySettings().directBuffer() : getByteBufAllocatorBySettings().heapBuffer();
    }

    public static ByteBufAllocator getByteBufAllocatorBySettings() {
        return ConfigSettings.IMP.PERFORMANCE.USE_POOLED_BYTE_BUF_ALLOCATOR_FOR_CACHED_PACKETS ?
                POOLED_BYTE_BUF_ALLOCATOR : UNPOOLED_BYTE_BUF_ALLOCATOR;
    }

    private IOUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    @NotNull
    public static CompressorThreadLocal getCompressorThreadLocal() {
        return compressorThreadLocal;
    }
}
