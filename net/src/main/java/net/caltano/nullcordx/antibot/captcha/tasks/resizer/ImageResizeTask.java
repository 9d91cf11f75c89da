package net.caltano.nullcordx.antibot.captcha.tasks.resizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import net.caltano.nullcordx.antibot.captcha.GenerationStateWrapper;
import net.caltano.nullcordx.antibot.captcha.settings.ImageCacheType;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.libs.imgscalr.Scalr;
import net.caltano.nullcordx.utils.ImageUtils;

/**
 * Reads one image and resizes it to 128 * rows x 128 * columns pixels for every grid size in the
 * range (and 1x1). Each size is cached in cacheDirectory/checksum/, so the cleanup can compare the
 * directory names with the checksums in use. Gives null when the image cannot be read.
 */
@RequiredArgsConstructor
public class ImageResizeTask extends RecursiveTask<ResizedImage> {
    private final Logger logger;
    private final ForkJoinPool executor;
    private final GenerationStateWrapper generationStateWrapper;
    private final File cacheDirectory;
    private final int minRows;
    private final int maxRows;
    private final int minColumns;
    private final int maxColumns;
    private final ImageCacheType imageCacheType;
    private final Scalr.Method resizeMethod;
    private final File imageFile;

    @Override
    protected ResizedImage compute() {
        if (generationStateWrapper != null && generationStateWrapper.isCancelled()) {
            return null;
        }
        try {
            // The bytes are read once, so decoding and the checksum see the same content.
            byte[] bytes = Files.readAllBytes(imageFile.toPath());
            // ImageIO.read gives null when no registered reader accepts the format.
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
            if (source == null) {
                logger.log(Level.WARNING, "Unsupported image format of '" + imageFile.toPath() + "'");
                return null;
            }
            String checksum = checksum(bytes);
            File directory = new File(cacheDirectory, checksum);
            PerRaCStorage<BufferedImage> storage = new PerRaCStorage<>(BufferedImage.class, minRows, maxRows, minColumns, maxColumns);
            // Every grid size resizes from the same decoded source.
            storage.loadNow(executor, (row, column) -> loadOrResize(row, column, source, directory));
            return new ResizedImage(checksum, storage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load image '" + imageFile.toPath() + "'", e);
            return null;
        }
    }

    private BufferedImage loadOrResize(int row, int column, BufferedImage source, File directory) {
        // The resize method's name is hashed into the file name, so files made with another method
        // are not reused.
        String fileName = imageCacheType.getCacheFileName(row, column, resizeMethod.name().hashCode());
        File file = fileName == null ? null : new File(directory, fileName);
        if (file != null && file.exists()) {
            try {
                // Any load failure falls through to resizing from the source.
                return imageCacheType.loadImageFromCache(row, column, file);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to load cached image '" + file.toPath() + "'. Resizing again...", e);
            }
        }
        // Row 2, column 3 gives 256 by 384.
        BufferedImage image = ImageUtils.resizeImage(source, 128 * row, 128 * column, resizeMethod);
        if (file != null) {
            try {
                directory.mkdirs();
                // Cache write failures are only logged. The resized image is still returned.
                imageCacheType.saveImageToCache(image, file);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to cache image '" + file.toPath() + "'", e);
            }
        }
        return image;
    }

    /**
     * Hex MD5 of the file content.
     */
    static String checksum(byte[] bytes) throws Exception {
        // The positive sign keeps the number unsigned, and %032x zero-pads it to 32 hex digits
        // even when the digest starts with zero bytes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
