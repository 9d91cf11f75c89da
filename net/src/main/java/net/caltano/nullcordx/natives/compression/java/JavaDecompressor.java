package net.caltano.nullcordx.natives.compression.java;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.caltano.nullcordx.natives.ByteBufAllocationUtils;
import net.caltano.nullcordx.natives.compression.Decompressor;

/**
 * Inflates with the JDK Inflater on heap arrays; the output must be exactly uncompressedSize
 * bytes. One instance is not safe for concurrent use.
 */
public class JavaDecompressor implements Decompressor {
    private final Inflater inflater = new Inflater();
    private boolean closed = false;

    /**
     * The source is always read to its end, even when inflating then fails. On success,
     * destination grows by exactly uncompressedSize bytes.
     */
    @Override
    public void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException {
        Preconditions.checkState(!closed, "Decompressor already closed");
        try {
            byte[] inData = new byte[source.readableBytes()];
            source.readBytes(inData);
            inflater.setInput(inData);
            // Reserving the full expected size up front keeps the writes below from regrowing the
            // buffer chunk by chunk.
            destination.ensureWritable(uncompressedSize);

            byte[] buffer = ByteBufAllocationUtils.ZLIB_DEFAULT_BUFFER.get();
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output with input used up or a dictionary wanted means the stream can never
                // finish. Without this check the loop would spin forever.
                if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Truncated compressed data");
                }
                // This runs before the chunk is copied, so a stream that overshoots never lands
                // its extra bytes in destination.
                if (inflater.getBytesWritten() > uncompressedSize) {
                    throw new DataFormatException("Expected " + uncompressedSize + " bytes, got more");
                }
                destination.writeBytes(buffer, 0, count);
            }
            // Catches a stream that finished short of the expected size.
            if (inflater.getBytesWritten() != uncompressedSize) {
                throw new DataFormatException("Expected " + uncompressedSize + " bytes, got " + inflater.getBytesWritten());
            }
        } finally {
            // Resetting on every exit, including exceptions, lets the next call start a fresh
            // stream on the same Inflater.
            inflater.reset();
        }
    }

    @Override
    public void close() {
        // end() runs at most once, and later close calls do nothing.
        if (!closed) {
            inflater.end();
        }
        closed = true;
    }

    @Override
    public boolean isNeedDirectBuffer() {
        return false;
    }
}
