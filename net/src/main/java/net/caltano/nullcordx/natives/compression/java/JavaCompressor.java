/*
 * Compresses a buffer's readable bytes into another buffer with the JDK Deflater, producing a
 * complete stream on each call. Input is copied into a heap array, so direct buffers are not
 * needed. One Deflater is reused across calls until close ends it.
 */
package net.caltano.nullcordx.natives.compression.java;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import net.caltano.nullcordx.natives.ByteBufAllocationUtils;
import net.caltano.nullcordx.natives.compression.Compressor;

public class JavaCompressor implements Compressor {
    private final Deflater deflater;
    private boolean closed = false;

    public JavaCompressor(int level) {
        this.deflater = new Deflater(level);
    }

    @Override
    public void deflate(final ByteBuf source, final ByteBuf destination) throws DataFormatException {
        Preconditions.checkState(!closed, "Compressor already closed");
        // Both buffers must be backed by exactly one NIO buffer; otherwise an
        // IllegalArgumentException is thrown before any byte is read.
        Preconditions.checkArgument(source.nioBufferCount() == 1, "source has multiple backing buffers");
        Preconditions.checkArgument(destination.nioBufferCount() == 1, "destination has multiple backing buffers");
        try {
            byte[] inData = new byte[source.readableBytes()];
            source.readBytes(inData);

            deflater.setInput(inData);
            // finish() makes each call emit a whole stream rather than a fragment that a later
            // call would continue.
            deflater.finish();

            byte[] buffer = ByteBufAllocationUtils.ZLIB_DEFAULT_BUFFER.get();
            // Output is drained in chunks the size of the scratch array until the stream ends, and
            // each chunk's count bytes are appended to destination.
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                destination.writeBytes(buffer, 0, count);
            }
        } finally {
            // Runs even when deflation throws, so the next call starts a fresh stream.
            deflater.reset();
        }
    }

    @Override
    public void close() {
        // The Deflater is ended only once; any later deflate call fails the closed check.
        if (!closed) {
            deflater.end();
        }
        closed = true;
    }

    @Override
    public boolean isNeedDirectBuffer() {
        return false;
    }
}
