package net.caltano.nullcordx.natives;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.natives.compression.CompressorFactory;
import net.caltano.nullcordx.natives.compression.igzip.IgzipCompressorFactory;
import net.caltano.nullcordx.natives.compression.java.JavaCompressorFactory;
import net.caltano.nullcordx.natives.compression.libdeflate.LibdeflateCompressorFactory;
import net.caltano.nullcordx.natives.compression.zlib.ZlibCompressorFactory;

/**
 * Loads the compression types the settings name. A native type whose library cannot be loaded
 * (another platform, or no library built for it) falls back to the Java type.
 */
public final class Natives {
    private static final Logger LOGGER = Logger.getLogger(Natives.class.getName());
    // Libraries are built by the Maven build for the machine it runs on, into this jar folder.
    private static final String NATIVE_DIRECTORY = "/natives/" + System.getProperty("os.name").toLowerCase(Locale.ROOT)
            + "_" + System.getProperty("os.arch") + "/";
    /**
     * This one Java factory is shared by every type that falls back.
     */
    private static final CompressorFactory JAVA_FACTORY = new JavaCompressorFactory("java");
    private static final Map<CompressionType, CompressorFactory> LOADED = new EnumMap<>(CompressionType.class);

    public static CompressorFactory getNetworkCompressorFactory() {
        return loadCompression(CompressionType.fromName(ConfigSettings.IMP.PERFORMANCE.COMPRESSION.NETWORK.TYPE));
    }

    public static CompressorFactory getCachedPacketCompressorFactory() {
        return loadCompression(CompressionType.fromName(ConfigSettings.IMP.PERFORMANCE.COMPRESSION.CACHED_PACKET.TYPE));
    }

    // Each type is loaded once; a type that fell back keeps returning the Java factory.
    public static synchronized CompressorFactory loadCompression(CompressionType type) {
        // computeIfAbsent under the class lock runs load at most once per type, even with
        // concurrent callers. A failure is cached as the Java factory, so a broken library is
        // never retried.
        return LOADED.computeIfAbsent(type, Natives::load);
    }

    private static CompressorFactory load(CompressionType type) {
        String name = type.name().toLowerCase(Locale.ROOT);
        // On Linux with amd64 the ZLIB path is "/natives/linux_amd64/zlib.so"; the suffix is
        // always ".so".
        String nativePath = NATIVE_DIRECTORY + name + ".so";
        CompressorFactory factory;
        switch (type) {
            case ZLIB:
                factory = new ZlibCompressorFactory(name, nativePath);
                break;
            case LIBDEFLATE:
                factory = new LibdeflateCompressorFactory(name, nativePath);
                break;
            case IGZIP:
                factory = new IgzipCompressorFactory(name, nativePath);
                break;
            default:
                // JAVA needs no library.
                return JAVA_FACTORY;
        }

        try {
            loadLibrary(nativePath);
            // A first codec of each kind proves the library's entry points are there.
            factory.createCompressor(6).close();
            factory.createDecompressor().close();
            return factory;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Could not load " + name + " compression (" + t + "), using java instead");
            return JAVA_FACTORY;
        }
    }

    // System.load needs a file, so the library is copied out of the jar first.
    private static void loadLibrary(String nativePath) throws IOException {
        try (InputStream in = Natives.class.getResourceAsStream(nativePath)) {
            if (in == null) {
                throw new FileNotFoundException(nativePath);
            }
            // Each load gets a fresh temp file whose name ends with the library's own name, like
            // "nullcordx-123-zlib.so".
            Path file = Files.createTempFile("nullcordx-", "-" + nativePath.substring(nativePath.lastIndexOf('/') + 1));
            // The file is removed only when the JVM exits normally.
            file.toFile().deleteOnExit();
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            System.load(file.toAbsolutePath().toString());
        }
    }

    private Natives() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
