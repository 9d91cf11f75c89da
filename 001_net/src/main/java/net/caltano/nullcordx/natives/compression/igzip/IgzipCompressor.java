package net.caltano.nullcordx.natives.compression.igzip;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.jni.NativeIgzipDeflate;

/**
 * Zlib-format compression through igzip (ISA-L), which takes the whole input in one call; it works
 * on raw memory addresses, so both buffers must be direct.
 */
public class IgzipCompressor implements Compressor {
    private final long ctx;
    private boolean closed = false;

    public IgzipCompressor(int level) {
        this.ctx = NativeIgzipDeflate.init(level);
    }

    @Override
    public void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException {
        Preconditions.checkState(!closed, "Compressor already closed");
        Preconditions.checkState(ctx != 0, "Invalid pointer to compressor!");

        int sourceLength = source.readableBytes();
        destination.ensureWritable(sourceLength + 64);
        int written;
        // 0 means the output did not fit: the destination grows and the call is repeated.
        while ((written = NativeIgzipDeflate.process(ctx, source.memoryAddress() + source.readerIndex(), sourceLength, destination.memoryAddress() + destination.writerIndex(), destination.writableBytes())) == 0) {
            destination.ensureWritable(destination.writableBytes() * 2);
        }
        if (written < 0) {
            throw new DataFormatException("Native compression failed: " + written);
        }
        source.skipBytes(sourceLength);
        destination.writerIndex(destination.writerIndex() + written);
    }

    @Override
    public void close() {
        if (!closed) {
            NativeIgzipDeflate.close(ctx);
        }
        closed = true;
    }

    @Override
    public boolean isNeedDirectBuffer() {
        return true;
    }
}
