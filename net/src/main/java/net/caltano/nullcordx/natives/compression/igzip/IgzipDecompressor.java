package net.caltano.nullcordx.natives.compression.igzip;

import net.caltano.nullcordx.natives.compression.NativeDecompressor;
import net.caltano.nullcordx.natives.compression.jni.NativeIgzipInflate;

/**
 * Zlib-format decompression through igzip (ISA-L).
 */
public class IgzipDecompressor extends NativeDecompressor {

    public IgzipDecompressor() {
        // Every instance gets a fresh native inflate context from init.
        super(NativeIgzipInflate.init(), NativeIgzipInflate::process, NativeIgzipInflate::close);
    }
}
