package net.caltano.nullcordx.natives.compression;

import io.netty.buffer.ByteBuf;

import java.io.Closeable;
import java.util.zip.DataFormatException;

/**
 * Deflates all readable bytes of the source into the destination in zlib format.
 */
public interface Compressor extends Closeable {
    /**
     * The source's readable bytes are consumed and the output is appended at the destination's
     * writer index.
     */
    void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException;

    /**
     * When true, callers pass both buffers through ByteBufAllocationUtils.makeCorrect.
     */
    boolean isNeedDirectBuffer();
}
