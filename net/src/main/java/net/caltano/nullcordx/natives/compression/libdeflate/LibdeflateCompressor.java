package net.caltano.nullcordx.natives.compression.libdeflate;

import net.caltano.nullcordx.natives.compression.NativeCompressor;
import net.caltano.nullcordx.natives.compression.jni.NativeLibdeflateDeflate;

/**
 * Zlib-format compression through libdeflate.
 */
public class LibdeflateCompressor extends NativeCompressor {

    public LibdeflateCompressor(int level) {
        super(NativeLibdeflateDeflate.init(level), NativeLibdeflateDeflate::process, NativeLibdeflateDeflate::close);
    }
}
