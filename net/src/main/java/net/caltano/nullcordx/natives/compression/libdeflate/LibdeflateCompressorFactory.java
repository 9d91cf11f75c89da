/*
 * Lombok @Data gives this factory a constructor for name and nativePath plus getters. Each create
 * call returns a new libdeflate compressor at the given level, or a new decompressor.
 */
package net.caltano.nullcordx.natives.compression.libdeflate;

import lombok.Data;

import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.CompressorFactory;
import net.caltano.nullcordx.natives.compression.Decompressor;

@Data
public class LibdeflateCompressorFactory implements CompressorFactory {
    private final String name;
    private final String nativePath;

    @Override
    public Compressor createCompressor(int level) {
        return new LibdeflateCompressor(level);
    }

    @Override
    public Decompressor createDecompressor() {
        return new LibdeflateDecompressor();
    }
}
