/*
 * Pastes one randomly chosen picture from a preloaded set over the input image. lazyLoad must run
 * first. It resolves the configured files, resizes each in parallel through ImageResizeTask on a
 * pool it creates itself, records each result's checksum in globalImageHashes and keeps the list.
 * Until a non-empty list is loaded, drawLayer returns the input unchanged.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.settings.ImageCacheType;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ImageResizeTask;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedImage;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.FilePaths;
import net.caltano.nullcordx.libs.imgscalr.Scalr;
import net.caltano.nullcordx.utils.CustomFJPThreadFactory;
import net.caltano.nullcordx.utils.ImageUtils;
import net.caltano.nullcordx.utils.TasksUtils;

public class RenderLayerImage extends AbstractRenderLayer {
    private final Logger logger;

    private final boolean ignoreTransparent;
    private final FilePaths imagePaths;

    /**
     * Supplied by the caller; lazyLoad adds the checksum of every loaded image here.
     */
    private final Set<String> globalImageHashes;

    private final ImageCacheType imageCacheType;

    private final Scalr.Method resizeMethod;
    private final File cacheDirectory;

    private final CheckingFactoriesImpl checkingFactories;

    /**
     * Null until lazyLoad finds at least one image; it is never set to an empty list.
     */
    private List<ResizedImage> images;

    private boolean lazyLoaded = false;

    public RenderLayerImage(String name, Logger logger, boolean ignoreTransparent, FilePaths imagePaths, Set<String> globalImageHashes, ImageCacheType imageCacheType, Scalr.Method resizeMethod, File cacheDirectory, CheckingFactoriesImpl checkingFactories) {
        super(name);
        this.logger = logger;
        this.ignoreTransparent = ignoreTransparent;
        this.imagePaths = imagePaths;
        this.globalImageHashes = globalImageHashes;
        this.imageCacheType = imageCacheType;
        this.resizeMethod = resizeMethod;
        this.cacheDirectory = cacheDirectory;
        this.checkingFactories = checkingFactories;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        if (this.images == null) {
            return image;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        ResizedImage randomResizedImage = this.images.get(random.nextInt(this.images.size()));
        // Requests the stored picture at the input's width and height so the two pixel arrays can
        // be merged.
        BufferedImage randomImage = randomResizedImage.getStorage().getDataByRaCWithPixels(width, height);

        int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] srcArray = ((DataBufferInt) randomImage.getRaster().getDataBuffer()).getData();

        ImageUtils.drawRawNewImageToOld(width, height, destArray, srcArray, this.ignoreTransparent);

        return image;
    }

    @Override
    public void lazyLoad(ForkJoinPool executor) {
        if (this.lazyLoaded) {
            return;
        }

        // A null or empty result leaves images null, but lazyLoaded is still set below, so a
        // failed load is not retried.
        List<ResizedImage> images = loadImages();

        if (images != null && !images.isEmpty()) {
            for (ResizedImage image : images) {
                this.globalImageHashes.add(image.getChecksum());
            }

            this.images = images;
        }

        this.lazyLoaded = true;
    }

    private List<ResizedImage> loadImages() {
        List<File> files = new ArrayList<>();
        if (this.imagePaths != null) {
            // With no paths configured, files stays empty and the method returns null below.
            files = this.imagePaths.calculateExistsFiles(this.logger, "images");
        }

        if (files.isEmpty()) {
            return null;
        }

        int threads = CaptchaSettings.IMP.CAPTCHA.THREADS_FOR_GENERATION;

        // A negative thread setting means one thread per available processor.
        if (threads < 0) {
            threads = Runtime.getRuntime().availableProcessors();
        }

        // This pool is separate from the executor passed to lazyLoad; its threads come from
        // CustomFJPThreadFactory with the RenderLayerImageLoader label.
        ForkJoinPool executor = new ForkJoinPool(threads, new CustomFJPThreadFactory("RenderLayerImageLoader", 1), null, false);
        List<ImageResizeTask> tasks = new ArrayList<>();

        for (File file : files) {
            // Each task handles one file and receives the cache directory, cache type, resize
            // method and the frame row and column bounds from checkingFactories.
            tasks.add(new ImageResizeTask(
                    this.logger,
                    executor,
                    null,
                    this.cacheDirectory,
                    this.checkingFactories.getMinFrameRow(),
                    this.checkingFactories.getMaxFrameRow(),
                    this.checkingFactories.getMinFrameColumn(),
                    this.checkingFactories.getMaxFrameColumn(),
                    this.imageCacheType,
                    this.resizeMethod,
                    file
            ));
        }

        // executeSimpleTasks runs all tasks on the pool and returns their results; the callback
        // logs the progress count and rate it is given.
        return TasksUtils.executeSimpleTasks(executor, this.logger, tasks,
                (logger, dataToGenerate, perSec) -> {
                    logger.log(Level.INFO,
                            "Loading images for image layer [" + dataToGenerate + "/" +
                                    "+" + perSec + " ips]"
                    );
                }
        );
    }

    @Override
    public String toString() {
        return "RenderLayerImage(" +
                "ignoreTransparent=" + ignoreTransparent +
                ", imagePaths=" + imagePaths +
                ", globalImageHashes=" + globalImageHashes +
                ", imageCacheType=" + imageCacheType +
                ", resizeMethod=" + resizeMethod +
                ", cacheDirectory=" + cacheDirectory +
                ')';
    }
}
