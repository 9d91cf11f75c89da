package net.caltano.nullcordx.natives.compression.igzip;

import net.caltano.nullcordx.natives.compression.NativeCompressor;
import net.caltano.nullcordx.natives.compression.jni.NativeIgzipDeflate;

/**
 * Zlib-format compression through igzip (ISA-L).
 */
public class IgzipCompressor extends NativeCompressor {

    public IgzipCompressor(int level) {
        // NativeIgzipDeflate.init runs before the superclass constructor, so every instance gets
        // its own native context built at this level.
        super(NativeIgzipDeflate.init(level), NativeIgzipDeflate::process, NativeIgzipDeflate::close);
    }
}
