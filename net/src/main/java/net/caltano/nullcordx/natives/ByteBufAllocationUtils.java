package net.caltano.nullcordx.natives;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.Decompressor;

/**
 * Adapts buffers to what a compressor or decompressor can read.
 */
public final class ByteBufAllocationUtils {
    // Per-thread scratch array for the Java codecs.
    public static final ThreadLocal<byte[]> ZLIB_DEFAULT_BUFFER = ThreadLocal.withInitial(() -> new byte[8192]);

    public static ByteBuf makeCorrect(ByteBufAllocator allocator, Compressor compressor, ByteBuf buf) {
        return makeCorrect(allocator, compressor.isNeedDirectBuffer(), buf);
    }

    public static ByteBuf makeCorrect(ByteBufAllocator allocator, Decompressor decompressor, ByteBuf buf) {
        return makeCorrect(allocator, decompressor.isNeedDirectBuffer(), buf);
    }

    /**
     * Returns a buffer the caller must release: a retained duplicate when the codec can read buf
     * as it is, else a direct copy of its readable bytes. buf's indices are left untouched.
     */
    private static ByteBuf makeCorrect(ByteBufAllocator allocator, boolean needDirect, ByteBuf buf) {
        // A single NIO buffer means one contiguous region. A direct-only codec also needs a memory
        // address, while others take heap buffers as they are.
        if (buf.nioBufferCount() == 1 && (!needDirect || buf.hasMemoryAddress())) {
            return buf.retainedDuplicate();
        }
        // The copy is sized to exactly the readable bytes. The indexed writeBytes leaves buf's
        // reader index where it was.
        ByteBuf copy = allocator.directBuffer(buf.readableBytes());
        copy.writeBytes(buf, buf.readerIndex(), buf.readableBytes());
        return copy;
    }

    private ByteBufAllocationUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
