package net.caltano.nullcordx.antibot.captcha.tasks.resizer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;
import net.caltano.nullcordx.antibot.captcha.GenerationStateWrapper;
import net.caltano.nullcordx.antibot.captcha.settings.ImageCacheType;
import net.caltano.nullcordx.libs.imgscalr.Scalr;

/**
 * Resizes every image file of one pick captcha group directory. The group is named after the
 * directory; null when it is cancelled or holds no readable image.
 */
@RequiredArgsConstructor
public class GroupedImageResizeTask extends RecursiveTask<GroupedImage> {
    private final Logger logger;
    private final ForkJoinPool executor;
    private final GenerationStateWrapper generationStateWrapper;
    private final File groupDirectory;
    private final File cacheDirectory;
    private final int minRows;
    private final int maxRows;
    private final int minColumns;
    private final int maxColumns;
    private final ImageCacheType imageCacheType;
    private final Scalr.Method resizeMethod;

    @Override
    protected GroupedImage compute() {
        // Checked before listing, so a cancelled generation touches no files.
        if (generationStateWrapper != null && generationStateWrapper.isCancelled()) {
            return null;
        }
        List<ImageResizeTask> tasks = new ArrayList<>();
        // A null listing, from an unreadable directory, counts as empty. Subdirectories are
        // skipped.
        File[] files = groupDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    tasks.add(new ImageResizeTask(logger, executor, generationStateWrapper, cacheDirectory,
                            minRows, maxRows, minColumns, maxColumns, imageCacheType, resizeMethod, file));
                }
            }
        }
        Set<ResizedImage> images = new HashSet<>();
        // invokeAll runs all tasks and waits for them. Null results, from unreadable files or
        // cancellation, are dropped.
        for (ImageResizeTask task : invokeAll(tasks)) {
            ResizedImage image = task.join();
            if (image != null) {
                images.add(image);
            }
        }
        // A cancellation during the resize also discards the group, under the same warning.
        if (images.isEmpty() || (generationStateWrapper != null && generationStateWrapper.isCancelled())) {
            logger.log(Level.WARNING, "No images loaded for group '" + groupDirectory.getName() + "'");
            return null;
        }
        return new GroupedImage(groupDirectory.getName(), images);
    }
}
