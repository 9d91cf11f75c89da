/*
 * Declares JNI entry points for native inflation: init returns a context handle as a long for
 * process and close. process reports a boolean and may throw DataFormatException.
 */
package net.caltano.nullcordx.natives.compression.jni;

import java.util.zip.DataFormatException;

public final class NativeIgzipInflate {
    public static native long init();

    public static native long close(long ctx);

    public static native boolean process(long ctx, long sourceBuf, int sourceLen, long destinationBuf, int destinationLen) throws DataFormatException;

    private NativeIgzipInflate() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
