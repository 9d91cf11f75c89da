package net.caltano.nullcordx.natives.compression.igzip;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

import net.caltano.nullcordx.natives.compression.Decompressor;
import net.caltano.nullcordx.natives.compression.jni.NativeIgzipInflate;

/**
 * Zlib-format decompression through igzip (ISA-L) on direct buffers; the whole readable source is
 * one stream that must inflate to exactly uncompressedSize bytes.
 */
public class IgzipDecompressor implements Decompressor {
    private final long ctx;
    private boolean closed = false;

    public IgzipDecompressor() {
        this.ctx = NativeIgzipInflate.init();
    }

    @Override
    public void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException {
        Preconditions.checkState(!closed, "Decompressor already closed");
        Preconditions.checkState(ctx != 0, "Invalid pointer to decompressor!");

        destination.ensureWritable(uncompressedSize);
        // Bad data throws from the native side; false means the size did not match.
        if (!NativeIgzipInflate.process(ctx, source.memoryAddress() + source.readerIndex(), source.readableBytes(), destination.memoryAddress() + destination.writerIndex(), uncompressedSize)) {
            throw new DataFormatException("Uncompressed size is not " + uncompressedSize);
        }
        source.skipBytes(source.readableBytes());
        destination.writerIndex(destination.writerIndex() + uncompressedSize);
    }

    @Override
    public void close() {
        if (!closed) {
            NativeIgzipInflate.close(ctx);
        }
        closed = true;
    }

    @Override
    public boolean isNeedDirectBuffer() {
        return true;
    }
}
