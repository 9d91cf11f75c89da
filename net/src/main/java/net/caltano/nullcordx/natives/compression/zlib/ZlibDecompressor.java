/*
 * Inflates from one direct buffer into another through the native zlib binding. The constructor
 * opens a single native context in inflate mode. Each inflate call reuses it after resetting it,
 * and close ends it once.
 */
package net.caltano.nullcordx.natives.compression.zlib;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

import net.md_5.bungee.jni.zlib.NativeCompressImpl;
import net.caltano.nullcordx.natives.compression.Decompressor;

/**
 * Zlib decompression through the native implementation on direct buffers; uncompressedSize only
 * bounds the output.
 */
public class ZlibDecompressor implements Decompressor {
    private final NativeCompressImpl nativeCompress = new NativeCompressImpl();
    private final long ctx;
    private boolean closed = false;

    public ZlibDecompressor() {
        // ctx is still 0 here, so free only clears the binding's consumed and finished fields.
        free();

        // false selects inflate mode; the same flag is passed to process, reset and end for this
        // context.
        this.ctx = nativeCompress.init(false, 6);
    }

    @Override
    public void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException {
        Preconditions.checkState(!closed, "Decompressor already closed");

        // Fails fast if either buffer has no memory address
        source.memoryAddress();
        destination.memoryAddress();
        Preconditions.checkState(ctx != 0, "Invalid pointer to decompressor!");
        // Also stops when input runs out, so a truncated stream returns partial output instead of
        // looping forever, and once the output passes uncompressedSize.
        int start = destination.writerIndex();
        while (!nativeCompress.finished && source.isReadable() && destination.writerIndex() - start <= uncompressedSize) {
            destination.ensureWritable(1024 * 8);

            // Addresses are offsets from the reader and writer indices, so output is appended
            // after any data already in destination.
            int processed = nativeCompress.process(ctx, source.memoryAddress() + source.readerIndex(), source.readableBytes(), destination.memoryAddress() + destination.writerIndex(), destination.writableBytes(), false);

            source.readerIndex(source.readerIndex() + nativeCompress.consumed);
            destination.writerIndex(destination.writerIndex() + processed);
        }

        // The reset comes before the size check, so the context stays reusable even when the
        // exception below is thrown.
        nativeCompress.reset(ctx, false);
        nativeCompress.consumed = 0;
        nativeCompress.finished = false;
        // Example: with uncompressedSize 100 and start 0, up to 100 output bytes pass. Once a
        // round leaves 101 or more, the loop stops and this throws, with the extra bytes still
        // written in destination.
        if (destination.writerIndex() - start > uncompressedSize) {
            throw new DataFormatException("Expected " + uncompressedSize + " bytes, got more");
        }
    }

    private void free() {
        if (ctx != 0) {
            nativeCompress.end(ctx, false);
        }
        nativeCompress.consumed = 0;
        nativeCompress.finished = false;
    }

    @Override
    public void close() {
        if (!closed) {
            free();
        }
        closed = true;
    }

    @Override
    public boolean isNeedDirectBuffer() {
        return true;
    }
}
