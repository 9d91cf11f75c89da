package net.caltano.nullcordx.antibot.captcha.tasks.resizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;
import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.settings.GifCacheType;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.libs.gifdecoder.GifDecoder;
import net.caltano.nullcordx.libs.imgscalr.Scalr;
import net.caltano.nullcordx.utils.ImageUtils;

/**
 * Decodes one gif and resizes each frame to 128 * rows x 128 * columns pixels for every grid size
 * in the range (and 1x1), cached in cacheDirectory/checksum/. Gives null when the gif cannot be
 * decoded.
 */
@RequiredArgsConstructor
public class GifResizeTask extends RecursiveTask<ResizedGif> {
    private final Logger logger;
    private final ForkJoinPool executor;
    private final File cacheDirectory;
    private final int minRows;
    private final int maxRows;
    private final int minColumns;
    private final int maxColumns;
    private final GifCacheType gifCacheType;
    private final Scalr.Method resizeMethod;
    private final File gifFile;

    @Override
    protected ResizedGif compute() {
        try {
            GifDecoder decoder = new GifDecoder();
            List<BufferedImage> frames = new ArrayList<>();
            // Any status other than 0 leaves the list empty, which is handled the same as a gif
            // with no frames.
            if (decoder.read(gifFile) == 0) {
                for (int i = 0; i < decoder.getFrameCount(); i++) {
                    frames.add(decoder.getFrame(i));
                }
            }
            if (frames.isEmpty()) {
                logger.log(Level.WARNING, "Failed to decode gif '" + gifFile.toPath() + "'");
                return null;
            }
            // Uses the same MD5 of the raw file bytes as images, so both caches name their
            // directories the same way.
            String checksum = ImageResizeTask.checksum(Files.readAllBytes(gifFile.toPath()));
            File directory = new File(cacheDirectory, checksum);
            PerRaCStorage<BufferedGif> storage = new PerRaCStorage<>(BufferedGif.class, minRows, maxRows, minColumns, maxColumns);
            // Every grid size resizes from the same decoded frame list.
            storage.loadNow(executor, (row, column) -> loadOrResize(row, column, frames, directory));
            return new ResizedGif(checksum, storage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load gif '" + gifFile.toPath() + "'", e);
            return null;
        }
    }

    private BufferedGif loadOrResize(int row, int column, List<BufferedImage> frames, File directory) {
        // The resize method's name is hashed into the file name, so files made with another method
        // are not reused.
        String fileName = gifCacheType.getCacheFileName(row, column, resizeMethod.name().hashCode());
        File file = fileName == null ? null : new File(directory, fileName);
        if (file != null && file.exists()) {
            try {
                BufferedGif cached = gifCacheType.loadGifFromCache(row, column, file);
                // An empty cached gif counts as a miss and is resized again.
                if (cached != null && !cached.isEmpty()) {
                    return cached;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to load cached gif '" + file.toPath() + "'. Resizing again...", e);
            }
        }
        List<BufferedImage> resized = new ArrayList<>();
        for (BufferedImage frame : frames) {
            // Row 2, column 3 gives frames of 256 by 384.
            resized.add(ImageUtils.resizeImage(frame, 128 * row, 128 * column, resizeMethod));
        }
        BufferedGif gif = new BufferedGif(resized);
        if (file != null) {
            try {
                // Cache write failures are only logged. The resized gif is still returned.
                directory.mkdirs();
                gifCacheType.saveGifToCache(gif, file);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to cache gif '" + file.toPath() + "'", e);
            }
        }
        return gif;
    }
}
