package net.caltano.nullcordx.antibot.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.caltano.nullcordx.antibot.captcha.settings.GifCacheType;
import net.caltano.nullcordx.antibot.captcha.settings.ImageCacheType;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.GifResizeTask;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ImageResizeTask;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedGif;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedImage;
import net.caltano.nullcordx.libs.imgscalr.Scalr;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResizeTasksTest {

    private static final Logger LOGGER = Logger.getLogger("ResizeTasksTest");

    @TempDir
    Path dir;

    @Test
    void imageIsResizedPerGridSizeAndReadBackFromItsCache() throws Exception {
        File source = dir.resolve("image.png").toFile();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", source);
        File cache = dir.resolve("cache").toFile();

        ResizedImage first = resize(cache, source);
        // Each grid cell is 128 pixels, as a map is: (2, 1) gives 256 by 128, and the 300 by 200
        // source is stretched to fit.
        assertEquals(256, first.getStorage().getDataByRaC(2, 1).getWidth());
        assertEquals(128, first.getStorage().getDataByRaC(2, 1).getHeight());
        File[] cached = new File(cache, first.getChecksum()).listFiles();
        // The cached sizes are kept in a directory named by the source's checksum.
        assertEquals(2, cached.length);

        // A changed cached file is what the next load gives.
        BufferedImage red = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
        red.setRGB(5, 5, 0xFFFF0000);
        // The name is built from the same grid size and method hash the task uses, so this
        // overwrites its file. A different name would leave the task's file in place, and the red
        // pixel check would fail.
        File sized = new File(cache, first.getChecksum() + "/" + ImageCacheType.BIN.getCacheFileName(2, 1, Scalr.Method.SPEED.name().hashCode()));
        ImageCacheType.BIN.saveImageToCache(red, sized);
        ResizedImage second = resize(cache, source);
        assertEquals(first, second);
        // A resize of the blank source could not give red here, so the result came from the cache.
        assertEquals(0xFFFF0000, second.getStorage().getDataByRaC(2, 1).getRGB(5, 5));
    }

    @Test
    void gifFramesAreDecodedResizedAndCached() throws Exception {
        File gif = dir.resolve("anim.gif").toFile();
        BufferedImage frame = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        frame.setRGB(0, 0, 0xFFFFFFFF);
        // The cache type writes the three-frame source gif.
        GifCacheType.GIF.saveGifToCache(new BufferedGif(List.of(frame, frame, frame)), gif);
        File cache = dir.resolve("gifs").toFile();

        ForkJoinPool executor = new ForkJoinPool(2);
        // A 1 by 2 grid: each frame becomes 128 wide and 256 tall.
        ResizedGif resized = executor.invoke(new GifResizeTask(LOGGER, executor, cache, 1, 1, 1, 2,
                GifCacheType.BINZ, Scalr.Method.SPEED, gif));
        executor.shutdown();

        assertNotNull(resized);
        BufferedGif tall = resized.getStorage().getDataByRaC(1, 2);
        assertEquals(3, tall.getFrames().size());
        assertEquals(128, tall.getFrames().get(0).getWidth());
        assertEquals(256, tall.getFrames().get(0).getHeight());
        assertTrue(new File(cache, resized.getChecksum() + "/" + GifCacheType.BINZ.getCacheFileName(1, 2, Scalr.Method.SPEED.name().hashCode())).exists());
    }

    private ResizedImage resize(File cache, File source) {
        // A fresh pool for each call, shut down in finally so a failed resize leaves no threads
        // behind.
        ForkJoinPool executor = new ForkJoinPool(2);
        try {
            return executor.invoke(new ImageResizeTask(LOGGER, executor, new GenerationStateWrapper(), cache,
                    1, 2, 1, 1, ImageCacheType.BIN, Scalr.Method.SPEED, source));
        } finally {
            executor.shutdown();
        }
    }
}
