/*
 * Declares JNI entry points for native inflation over raw addresses: init returns a context handle
 * as a long, and process returns a boolean or throws DataFormatException.
 */
package net.caltano.nullcordx.natives.compression.jni;

import java.util.zip.DataFormatException;

public final class NativeLibdeflateInflate {
    public static native long init();

    public static native long close(long ctx);

    public static native boolean process(long ctx, long sourceBuf, int sourceLen, long destinationBuf, int destinationLen) throws DataFormatException;

    private NativeLibdeflateInflate() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
