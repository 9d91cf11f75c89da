package net.caltano.nullcordx.natives.compression.libdeflate;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.jni.NativeLibdeflateDeflate;

/**
 * Zlib-format compression through libdeflate, which takes the whole input in one call; it works
 * on raw memory addresses, so both buffers must be direct.
 */
public class LibdeflateCompressor implements Compressor {
    private final long ctx;
    private boolean closed = false;

    public LibdeflateCompressor(int level) {
        this.ctx = NativeLibdeflateDeflate.init(level);
    }

    @Override
    public void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException {
        Preconditions.checkState(!closed, "Compressor already closed");
        Preconditions.checkState(ctx != 0, "Invalid pointer to compressor!");

        int sourceLength = source.readableBytes();
        destination.ensureWritable(sourceLength + 64);
        int written;
        // 0 means the output did not fit: the destination grows and the call is repeated.
        while ((written = NativeLibdeflateDeflate.process(ctx, source.memoryAddress() + source.readerIndex(), sourceLength, destination.memoryAddress() + destination.writerIndex(), destination.writableBytes())) == 0) {
            destination.ensureWritable(destination.writableBytes() * 2);
        }
        source.skipBytes(sourceLength);
        destination.writerIndex(destination.writerIndex() + written);
    }

    @Override
    public void close() {
        if (!closed) {
            NativeLibdeflateDeflate.close(ctx);
        }
        closed = true;
    }

    @Override
    public boolean isNeedDirectBuffer() {
        return true;
    }
}
