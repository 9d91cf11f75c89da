package net.caltano.nullcordx.natives.compression;

public interface CompressorFactory {
    String getName();

    /**
     * Callers close each codec they create, as Natives does when probing a library.
     */
    Compressor createCompressor(int level);

    Decompressor createDecompressor();
}
