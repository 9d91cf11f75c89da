/*
 * Deflates between direct buffers through the native zlib binding, writing a complete stream
 * straight into destination memory on each call. The constructor creates the native context once.
 * Each call resets it for reuse, and close ends it.
 */
package net.caltano.nullcordx.natives.compression.zlib;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;

import net.md_5.bungee.jni.zlib.NativeCompressImpl;
import net.caltano.nullcordx.natives.compression.Compressor;

public class ZlibCompressor implements Compressor {
    private final NativeCompressImpl nativeCompress = new NativeCompressImpl();
    private final long ctx;
    private boolean closed = false;

    public ZlibCompressor(int level) {
        // ctx is still 0 at this point, so free only clears the binding's consumed and finished
        // fields.
        free();

        this.ctx = nativeCompress.init(true, level);
    }

    @Override
    public void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException {
        Preconditions.checkState(!closed, "Compressor already closed");

        // Fails fast if either buffer has no memory address
        source.memoryAddress();
        destination.memoryAddress();
        Preconditions.checkState(ctx != 0, "Invalid pointer to compressor!");
        // process sets finished and consumed on the binding. Reserving 8192 writable bytes each
        // round lets destination grow until the stream ends.
        while (!nativeCompress.finished) {
            destination.ensureWritable( 1024 * 8);

            int processed = nativeCompress.process(ctx, source.memoryAddress() + source.readerIndex(), source.readableBytes(), destination.memoryAddress() + destination.writerIndex(), destination.writableBytes(), true);

            // Both indices advance by what the native call reports, so source ends past all the
            // input it consumed.
            source.readerIndex(source.readerIndex() + nativeCompress.consumed);
            destination.writerIndex(destination.writerIndex() + processed);
        }

        // Resetting the context and the Java-side flags lets the next call start a new stream on
        // the same ctx.
        nativeCompress.reset(ctx, true);
        nativeCompress.consumed = 0;
        nativeCompress.finished = false;
    }

    private void free() {
        if (ctx != 0) {
            nativeCompress.end(ctx, true);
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
