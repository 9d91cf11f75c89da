package net.caltano.nullcordx.natives.compression.libdeflate;

import net.caltano.nullcordx.natives.compression.NativeDecompressor;
import net.caltano.nullcordx.natives.compression.jni.NativeLibdeflateInflate;

/**
 * Zlib-format decompression through libdeflate.
 */
public class LibdeflateDecompressor extends NativeDecompressor {

    public LibdeflateDecompressor() {
        super(NativeLibdeflateInflate.init(), NativeLibdeflateInflate::process, NativeLibdeflateInflate::close);
    }
}
