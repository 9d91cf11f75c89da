package net.caltano.nullcordx.natives.compression;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.function.LongConsumer;
import java.util.zip.DataFormatException;

/**
 * Zlib-format decompression through a native library on direct buffers; the whole readable source
 * is one stream that must inflate to exactly uncompressedSize bytes.
 */
public class NativeDecompressor implements Decompressor {

    /** The library's process call: false when the size did not match; bad data throws. */
    public interface Process {
        boolean process(long ctx, long sourceBuf, int sourceLen, long destinationBuf, int destinationLen) throws DataFormatException;
    }

    private final long ctx;
    private final Process process;
    private final LongConsumer closer;
    private boolean closed = false;

    public NativeDecompressor(long ctx, Process process, LongConsumer closer) {
        this.ctx = ctx;
        this.process = process;
        this.closer = closer;
    }

    @Override
    public void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException {
        Preconditions.checkState(!closed, "Decompressor already closed");
        Preconditions.checkState(ctx != 0, "Invalid pointer to decompressor!");
        // Exactly uncompressedSize is passed as the output length, so the library cannot write
        // past it.
        destination.ensureWritable(uncompressedSize);
        if (!process.process(ctx, source.memoryAddress() + source.readerIndex(), source.readableBytes(), destination.memoryAddress() + destination.writerIndex(), uncompressedSize)) {
            // On a size mismatch neither buffer's indices have moved.
            throw new DataFormatException("Uncompressed size is not " + uncompressedSize);
        }
        // The whole readable source counts as consumed, since it is taken as one stream.
        source.skipBytes(source.readableBytes());
        destination.writerIndex(destination.writerIndex() + uncompressedSize);
    }

    @Override
    public void close() {
        // Repeated close calls do nothing; ctx is released only once.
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
