package net.caltano.nullcordx.natives.compression;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.function.LongConsumer;
import java.util.zip.DataFormatException;

/**
 * Zlib-format compression through a native library that takes the whole input in one call; it
 * works on raw memory addresses, so both buffers must be direct.
 */
public class NativeCompressor implements Compressor {

    /** The library's process call: bytes written, 0 when the output did not fit, below 0 on failure. */
    public interface Process {
        int process(long ctx, long sourceBuf, int sourceLen, long destinationBuf, int destinationLen);
    }

    private final long ctx;
    private final Process process;
    private final LongConsumer closer;
    private boolean closed = false;

    /**
     * ctx is owned here: close hands it to closer at most once.
     */
    public NativeCompressor(long ctx, Process process, LongConsumer closer) {
        this.ctx = ctx;
        this.process = process;
        this.closer = closer;
    }

    @Override
    public void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException {
        Preconditions.checkState(!closed, "Compressor already closed");
        Preconditions.checkState(ctx != 0, "Invalid pointer to compressor!");

        int sourceLength = source.readableBytes();
        // The first try gets room for the input plus 64 bytes; 1000 readable bytes give at least
        // 1064 writable.
        destination.ensureWritable(sourceLength + 64);
        int written;
        // 0 means the output did not fit: the destination grows and the call is repeated.
        while ((written = process.process(ctx, source.memoryAddress() + source.readerIndex(), sourceLength, destination.memoryAddress() + destination.writerIndex(), destination.writableBytes())) == 0) {
            // Each retry at least doubles the writable room.
            destination.ensureWritable(destination.writableBytes() * 2);
        }
        if (written < 0) {
            throw new DataFormatException("Native compression failed: " + written);
        }
        // Indices move only after success; a failure leaves both buffers as they were.
        source.skipBytes(sourceLength);
        destination.writerIndex(destination.writerIndex() + written);
    }

    @Override
    public void close() {
        // Repeated close calls do nothing.
        if (!closed) {
            closer.accept(ctx);
        }
        closed = true;
    }

    @Override
    public boolean isNeedDirectBuffer() {
        return true;
    }
}
