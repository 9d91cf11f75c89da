package net.caltano.nullcordx.natives.compression.java;

import lombok.Data;

import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.CompressorFactory;
import net.caltano.nullcordx.natives.compression.Decompressor;

/**
 * Factory for the JDK codecs, which need no native library.
 */
@Data
public class JavaCompressorFactory implements CompressorFactory {
    private final String name;

    /**
     * Each call returns a new codec with the level passed through unchanged, so no two callers
     * share state.
     */
    @Override
    public Compressor createCompressor(int level) {
        return new JavaCompressor(level);
    }

    @Override
    public Decompressor createDecompressor() {
        return new JavaDecompressor();
    }
}
