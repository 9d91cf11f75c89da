// Stand-in for the host proxy: the native zlib binding. Its native library is not to be had, so
// every call reports that it cannot be loaded, as the host does where its native is missing.
package net.md_5.bungee.jni.zlib;

public class NativeCompressImpl {

    public boolean finished;
    public int consumed;

    private static UnsatisfiedLinkError missing() {
        return new UnsatisfiedLinkError("The native zlib library is not available");
    }

    public long init(boolean compress, int level) {
        throw missing();
    }

    public int process(long ctx, long in, int inLength, long out, int outLength, boolean compress) {
        throw missing();
    }

    public void reset(long ctx, boolean compress) {
        throw missing();
    }

    public void end(long ctx, boolean compress) {
        throw missing();
    }
}
