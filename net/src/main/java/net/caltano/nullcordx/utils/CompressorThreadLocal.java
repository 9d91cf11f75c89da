/*
 * Gives each thread its own WrappedCompressors at one fixed level and records every instance
 * created, so closeCompressors can close all of them from any thread.
 */
package net.caltano.nullcordx.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompressorThreadLocal extends ThreadLocal<WrappedCompressors> {
    private final List<WrappedCompressors> compressors = Collections.synchronizedList(new ArrayList<>());
    private final int compressionLevel;

    public CompressorThreadLocal(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    @Override
    protected WrappedCompressors initialValue() {
        WrappedCompressors wrappedCompressors = new WrappedCompressors(compressionLevel);
        compressors.add(wrappedCompressors);
        return wrappedCompressors;
    }

    public void closeCompressors() {
        for (WrappedCompressors wrappedCompressors : compressors) {
            wrappedCompressors.close();
        }
    }

    public List<WrappedCompressors> getCompressors() {
        return compressors;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }
}
