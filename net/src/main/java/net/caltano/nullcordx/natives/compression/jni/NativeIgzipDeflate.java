/*
 * Declares JNI entry points for native deflation: init returns a context handle as a long, which
 * process and close take along with raw memory addresses and lengths.
 */
package net.caltano.nullcordx.natives.compression.jni;

public final class NativeIgzipDeflate {
    public static native long init(int level);
    public static native long close(long ctx);
    public static native int process(long ctx, long sourceBuf, int sourceLen, long destinationBuf, int destinationLen);

    private NativeIgzipDeflate() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
