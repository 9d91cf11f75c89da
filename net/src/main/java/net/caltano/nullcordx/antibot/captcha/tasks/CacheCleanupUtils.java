/*
 * Deletes each entry in a cache directory whose name is not in the set of current hashes, removing
 * stale directories recursively, and then passes the number of removed entries to a
 * caller-supplied callback.
 */
package net.caltano.nullcordx.antibot.captcha.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

public final class CacheCleanupUtils {
    public static void doCleanup(Logger logger, File cacheDataDirectory, Set<String> currentHashes, MessageSupplier messageSupplier) {
        int deletedCacheCount = 0;
        File[] cacheFiles = cacheDataDirectory.listFiles();
        // A null listing, as for a missing directory, still reaches the callback with a count of
        // zero.
        if (cacheFiles != null) {
            for (File dataCacheFile : cacheFiles) {
                if (currentHashes.contains(dataCacheFile.getName())) continue;
                try (Stream<Path> pathStream = Files.walk(dataCacheFile.toPath())) {
                    // Reverse path order puts children before their parent directory, so each
                    // directory is already empty by the time it is deleted.
                    pathStream.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }catch (IOException e) {
                    throw new RuntimeException(e);
                }
                ++deletedCacheCount;
            }
        }
        messageSupplier.onMessage(logger, deletedCacheCount);
    }

    private CacheCleanupUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public interface MessageSupplier {
        void onMessage(Logger logger, int deletedCount);
    }
}
