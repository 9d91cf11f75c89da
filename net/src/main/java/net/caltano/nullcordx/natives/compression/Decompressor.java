package net.caltano.nullcordx.natives.compression;

import io.netty.buffer.ByteBuf;

import java.io.Closeable;
import java.util.zip.DataFormatException;

/**
 * Inflates the zlib data readable in the source into the destination.
 */
public interface Decompressor extends Closeable {
    /**
     * uncompressedSize is the exact output length the caller expects.
     */
    void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize) throws DataFormatException;

    boolean isNeedDirectBuffer();
}
