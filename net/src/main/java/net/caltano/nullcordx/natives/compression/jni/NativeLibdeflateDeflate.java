/*
 * Declares JNI entry points for native deflation: init takes a level and returns a context handle
 * as a long, which process and close then take.
 */
package net.caltano.nullcordx.natives.compression.jni;

public final class NativeLibdeflateDeflate {
    public static native long init(int level);

    public static native long close(long ctx);

    public static native int process(long ctx, long sourceBuf, int sourceLen, long destinationBuf, int destinationLen);

    private NativeLibdeflateDeflate() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
