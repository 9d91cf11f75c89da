/*
 * Builds and holds the captcha generation settings that other components read. On each load it
 * parses the cache formats and the resize mode, decodes the configured colors and registers image
 * download sources. It then builds a map of render layer templates keyed by lower-cased name and
 * hands that map to seven captcha data holders so they can load themselves. Wrapper templates
 * (colorize, chance, random, groups) are built after the plain kinds so they can look up their
 * targets by name. After loading, the image and font cache folders are pruned against the hashes
 * still in use. Pick captcha image groups and gifs are loaded separately on demand, each on its
 * own ForkJoinPool, and are published through getters.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.GenerationStateWrapper;
import net.caltano.nullcordx.antibot.captcha.imagesource.ApiNinjasImageSource;
import net.caltano.nullcordx.antibot.captcha.imagesource.ImageDataSource;
import net.caltano.nullcordx.antibot.captcha.painter.MapPalette;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.GroupedLayer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerAnswer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerChance;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerColorize;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerCopy;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerCurve;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerDithering;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerGradient;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerGroups;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerImage;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerMirror;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerNoise;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerPaste;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerRandom;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerRipple;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerRotation;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerSplitter;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerTransparent;
import net.caltano.nullcordx.antibot.captcha.settings.data.AnimatedFramedCaptchaData;
import net.caltano.nullcordx.antibot.captcha.settings.data.AnimatedFramedPuzzleData;
import net.caltano.nullcordx.antibot.captcha.settings.data.AnimatedHandCaptchaData;
import net.caltano.nullcordx.antibot.captcha.settings.data.FramedCaptchaData;
import net.caltano.nullcordx.antibot.captcha.settings.data.FramedPuzzleData;
import net.caltano.nullcordx.antibot.captcha.settings.data.HandCaptchaData;
import net.caltano.nullcordx.antibot.captcha.settings.data.PickCaptchaData;
import net.caltano.nullcordx.antibot.captcha.tasks.CacheCleanupUtils;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache.CombinedCaptchaFileCacheType;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.GifResizeTask;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.GroupedImage;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.GroupedImageResizeTask;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedGif;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedImage;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.FilePaths;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.libs.imgscalr.Scalr;
import net.caltano.nullcordx.utils.CustomFJPThreadFactory;
import net.caltano.nullcordx.utils.TasksUtils;

/**
 * Bound as a singleton, so within one injector there is a single instance, and every injecting
 * component sees the same colors, cache formats, data holders and grouped pick captcha images.
 */
@Singleton
public class CaptchaDataSettings extends ManagerComponent {
    /**
     * These folders are relative paths, so they resolve against the process working directory. The
     * pick_captcha and global folders are children of this images folder, and each child is pruned
     * separately by CacheCleanupUtils against its own hash set.
     */
    public static final File IMAGES_CACHE_DIRECTORY = new File(
            "NullCordX",
            "cache" + File.separator + "images"
    );
    public static final File GIFS_CACHE_DIRECTORY = new File(
            "NullCordX",
            "cache" + File.separator + "gifs"
    );
    /**
     * Passed to every answer factory as its cache location and pruned in onLoad against the font
     * file names collected by getGlobalFontsHashes.
     */
    public static final File FONTS_CACHE_DIRECTORY = new File(
            "NullCordX",
            "cache" + File.separator + "fonts"
    );
    /**
     * Holds the resized pick captcha group images. loadGroupedImages creates it when absent and
     * prunes it against the checksums of the images it has just loaded.
     */
    public static final File PICK_CAPTCHA_IMAGES_CACHE_DIRECTORY = new File(
            IMAGES_CACHE_DIRECTORY,
            "pick_captcha"
    );
    /**
     * Shared cache for the image render layer templates. Its keep-set is the globalImagesHashes
     * set built in onLoad.
     */
    public static final File GLOBAL_IMAGES_CACHE_DIRECTORY = new File(
            IMAGES_CACHE_DIRECTORY,
            "global"
    );
    /**
     * Cache folder handed to every GifResizeTask that loadGifs creates.
     */
    public static final File GLOBAL_GIFS_CACHE_DIRECTORY = new File(
            GIFS_CACHE_DIRECTORY,
            "global"
    );
    public static final File GLOBAL_CAPTCHA_CACHE_DIRECTORY = new File(
            "NullCordX",
            "cache" + File.separator + "captcha"
    );
    /**
     * Injected once, then passed on to the image and answer templates and to the load call of each
     * data holder.
     */
    private final CheckingFactoriesImpl checkingFactories;
    /**
     * Decoded from the COLORS setting on every onLoad and cleared first, so a reload replaces the
     * set instead of appending to it. Gradient templates receive this same list instance.
     */
    private final List<Color> colors = new ArrayList<>();
    /**
     * The seven holders are created once and reused across reloads. onLoad calls load on each with
     * the same template map, and getAllGifs reads the three animated ones.
     */
    private final HandCaptchaData handCaptchaData = new HandCaptchaData();
    private final AnimatedHandCaptchaData animatedHandCaptchaData = new AnimatedHandCaptchaData();
    private final FramedCaptchaData framedCaptchaData = new FramedCaptchaData();
    private final AnimatedFramedCaptchaData animatedFramedCaptchaData = new AnimatedFramedCaptchaData();
    private final FramedPuzzleData framedPuzzleData = new FramedPuzzleData();
    private final AnimatedFramedPuzzleData animatedFramedPuzzleData = new AnimatedFramedPuzzleData();
    private final PickCaptchaData pickCaptchaData = new PickCaptchaData();
    /**
     * These five format and resize fields keep their initial values only until the first onLoad,
     * which replaces each with the parsed setting or its fallback.
     */
    private CombinedCaptchaFileCacheType captchaFileCacheType = CombinedCaptchaFileCacheType.BINZ;
    private ImageCacheType imageCacheType = ImageCacheType.BIN;
    private GifCacheType gifCacheType = GifCacheType.BIN;
    private FontCacheType fontCacheType = FontCacheType.BINZ;
    private Scalr.Method resizeMethod = Scalr.Method.QUALITY;
    /**
     * Filled in onLoad with the enabled download services. downloadImageSources iterates this list
     * and returns at once when it is empty.
     */
    private final List<ImageDataSource> imageDataSources = new ArrayList<>();
    /**
     * Null until loadGroupedImages finishes, and null again after unloadGroupedImages. Otherwise
     * it is an unmodifiable map from group name to that group's resized images.
     */
    private Map<String, GroupedImage> forPickCaptchaGroupedImages = null;

    /**
     * The injector supplies the logger, the main instance and the checking factories. Only the
     * factories are kept in a field of this class.
     */
    @Inject
    public CaptchaDataSettings(NullCordXLogger logger,
                               NullCordXImpl nullCordX,
                               CheckingFactoriesImpl checkingFactories) {
        super(logger, nullCordX, "CaptchaDataSettings");
        this.checkingFactories = checkingFactories;
    }

    /**
     * Rebuilds all state from the current configuration, and the order of steps matters. Colors
     * are decoded before createRenderLayersTemplates because gradient templates take the colors
     * list. The template map is complete before the holders load because they resolve layer names
     * against it. Cache pruning runs last, after the holders' loads have called lazyLoad on the
     * templates they use.
     */
    @Override
    protected void onLoad(ForkJoinPool executor) {
        // Clearing both lists makes a reload replace the colors and download sources instead of
        // extending them.
        colors.clear();
        imageDataSources.clear();
        // Each enum setting below is parsed the same way: it is upper-cased with Locale.ROOT,
        // which avoids locale-specific case rules, and then matched with valueOf. An unknown name
        // makes valueOf throw IllegalArgumentException, and a null setting throws
        // NullPointerException at toUpperCase. Both reach the catch, which logs a warning and uses
        // the fallback. For example, 'binz' becomes BINZ and matches.
        CombinedCaptchaFileCacheType captchaFileCacheType;
        try {
            captchaFileCacheType = CombinedCaptchaFileCacheType
                    .valueOf(
                            CaptchaSettings.IMP.CAPTCHA.CAPTCHA_CACHE_TYPE.toUpperCase(Locale.ROOT)
                    );
        }catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load captcha cache type. Using default binz format.");
            captchaFileCacheType = CombinedCaptchaFileCacheType.BINZ;
        }
        // Assigned after the try, so the field always ends up holding a valid constant, either the
        // parsed one or the fallback.
        this.captchaFileCacheType = captchaFileCacheType;

        ImageCacheType imageCacheType;
        try {
            // The image cache format falls back to BIN when the setting cannot be parsed.
            imageCacheType = ImageCacheType.valueOf(CaptchaSettings.IMP.CAPTCHA.IMAGES_CACHE_TYPE.toUpperCase(Locale.ROOT));
        }catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load image cache type. Using default bin format.");
            imageCacheType = ImageCacheType.BIN;
        }
        this.imageCacheType = imageCacheType;

        GifCacheType gifCacheType;
        try {
            // The gif cache format falls back to BINZ when the setting cannot be parsed.
            gifCacheType = GifCacheType.valueOf(CaptchaSettings.IMP.CAPTCHA.GIFS_CACHE_TYPE.toUpperCase(Locale.ROOT));
        }catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load gif cache type. Using default binz format.");
            gifCacheType = GifCacheType.BINZ;
        }
        this.gifCacheType = gifCacheType;

        FontCacheType fontCacheType;
        try {
            fontCacheType = FontCacheType.valueOf(CaptchaSettings.IMP.CAPTCHA.FONTS_CACHE_TYPE.toUpperCase(Locale.ROOT));
        }catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load font cache type. Using default binz format.");
            fontCacheType = FontCacheType.BINZ;
        }
        this.fontCacheType = fontCacheType;

        Scalr.Method resizeMethod;
        try {
            // The resize mode must name a Scalr.Method constant, and an unknown name falls back to
            // QUALITY.
            resizeMethod = Scalr.Method.valueOf(CaptchaSettings.IMP.CAPTCHA.IMAGE_RESIZE_MODE.toUpperCase(Locale.ROOT));
        }catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load image resize mode. Using default quality mode.");
            resizeMethod = Scalr.Method.QUALITY;
        }
        this.resizeMethod = resizeMethod;

        // The API Ninjas service is the only source checked. When it is enabled it becomes the
        // single entry in imageDataSources, built from its license, timeout, groups and per-group
        // image count plus the shared maximum cache time.
        PickCaptchaSettings.PICK_CAPTCHA.IMAGE_SOURCES.SERVICES.API_NINJAS apiNinjas = PickCaptchaSettings.IMP.PICK_CAPTCHA.IMAGE_SOURCES.SERVICES.API_NINJAS;
        if(apiNinjas.ENABLED) {
            imageDataSources.add(
                    new ApiNinjasImageSource(
                            apiNinjas.LICENSE,
                            apiNinjas.TIMEOUT,
                            PickCaptchaSettings.IMP.PICK_CAPTCHA.IMAGE_SOURCES.MAX_CACHE_TIME,
                            apiNinjas.GROUPS,
                            apiNinjas.IMAGES_PER_GROUP
                    )
            );
        }

        // Each entry goes through Color.decode, which accepts forms such as '#FF0000' or
        // '0xFF0000'. No catch surrounds this loop, so an entry that Color.decode rejects throws
        // NumberFormatException out of onLoad before any template is built.
        for(String hexColor : CaptchaSettings.IMP.CAPTCHA.COLORS) {
            Color color;
            color = Color.decode(hexColor);
            colors.add(color);
        }
        nullCordX.sendDebugLogIfEnabled("Using " + colors.size() + " colors for captcha");

        // Extract the default background image if it is missing
        try {
            // The background file is written only when it is absent, so an edited copy survives
            // reloads. Any failure here, such as a missing resource or a missing NullCordX folder,
            // is logged as severe and loading continues.
            File file = new File("NullCordX", "captcha_background.jpg");
            if(!file.exists())
                try (InputStream is = getClass().getClassLoader().getResourceAsStream("captcha_background.jpg")){
                    Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load default captcha_background image", e);
        }

        // Handed to every image layer template during createRenderLayersTemplates, then used as
        // the keep-set when GLOBAL_IMAGES_CACHE_DIRECTORY is pruned.
        Set<String> globalImagesHashes = new HashSet<>();
        // Fail if map is modified
        Map<String, RenderLayer> renderLayerTemplates = Collections.unmodifiableMap(
                createRenderLayersTemplates(globalImagesHashes, executor)
        );
        // All seven holders get the same arguments: this settings object, the read-only template
        // map, the onLoad executor and the main instance. Template instances are shared, so two
        // holders that name the same template use one RenderLayer object.
        handCaptchaData.load(
                checkingFactories,
                this,
                renderLayerTemplates,
                executor,
                nullCordX
        );
        animatedHandCaptchaData.load(
                checkingFactories,
                this,
                renderLayerTemplates,
                executor,
                nullCordX
        );
        framedCaptchaData.load(
                checkingFactories,
                this,
                renderLayerTemplates,
                executor,
                nullCordX
        );
        animatedFramedCaptchaData.load(
                checkingFactories,
                this,
                renderLayerTemplates,
                executor,
                nullCordX
        );
        framedPuzzleData.load(
                checkingFactories,
                this,
                renderLayerTemplates,
                executor,
                nullCordX
        );
        animatedFramedPuzzleData.load(
                checkingFactories,
                this,
                renderLayerTemplates,
                executor,
                nullCordX
        );
        pickCaptchaData.load(
                checkingFactories,
                this,
                renderLayerTemplates,
                executor,
                nullCordX
        );

        // Cleanup cache if need
        CacheCleanupUtils.doCleanup(
                logger,
                GLOBAL_IMAGES_CACHE_DIRECTORY,
                globalImagesHashes,
                (logger, count) -> logger.log(
                        Level.INFO,
                        "Deleted " + count + " outdated cached image files."
                )
        );
        // Collected only after every holder has loaded, from the answer templates in the map.
        Set<String> globalFontsHashes = getGlobalFontsHashes(renderLayerTemplates);
        // Font files whose names are missing from globalFontsHashes are what this cleanup counts
        // and reports as outdated.
        CacheCleanupUtils.doCleanup(
                logger,
                FONTS_CACHE_DIRECTORY,
                globalFontsHashes,
                (logger, count) -> logger.log(
                        Level.INFO,
                        "Deleted " + count + " outdated cached font files."
                )
        );
    }
    
    /**
     * Walks every template and keeps only the RenderLayerAnswer instances. For each one it adds
     * the file name of every FontListData in its generator's font storage. Templates without a
     * generator or without a storage are skipped, so a map with no answer layers yields an empty
     * set and leaves nothing in the font cache to keep.
     */
    private static Set<String> getGlobalFontsHashes(Map<String, RenderLayer> renderLayerTemplates) {
        Set<String> globalFontsHashes = new HashSet<>();
        for(RenderLayer renderLayer : renderLayerTemplates.values()) {
            if(!(renderLayer instanceof RenderLayerAnswer)) {
                continue;
            }
            RenderLayerAnswer renderLayerAnswer = (RenderLayerAnswer)renderLayer;
            AbstractCaptchaAnswerGenerator answerGenerator = renderLayerAnswer.getAnswerGenerator();
            if(answerGenerator == null) {
                continue;
            }
            PerRaCStorage<FontListData> perRaCStorage = answerGenerator.getFonts();
            if(perRaCStorage == null) {
                continue;
            }
            for(FontListData fontListData : perRaCStorage.getAllData()) {
                globalFontsHashes.add(fontListData.getFileName());
            }
        }
        return globalFontsHashes;
    }

    /**
     * Releases nothing; grouped pick captcha images are dropped separately through
     * unloadGroupedImages.
     */
    @Override
    protected void onUnload() {
    }

    /**
     * Builds the pick captcha group map. It checks that the configured groups folder exists,
     * downloads images from the enabled sources into it, turns each subfolder into a
     * GroupedImageResizeTask, runs them all and keys the results by group name. If the folder is
     * missing, the method logs and returns, and any previously loaded map stays in place.
     */
    public void loadGroupedImages(GenerationStateWrapper generationStateWrapper) {

        // IMAGES_GROUPS_PATH is resolved under the relative NullCordX folder.
        File pickCaptchaGroupsPath = new File(
                "NullCordX",
                PickCaptchaSettings.IMP.PICK_CAPTCHA.IMAGES_GROUPS_PATH
        );
        // Rejects both a missing path and a path that is a plain file.
        if(!pickCaptchaGroupsPath.exists() || !pickCaptchaGroupsPath.isDirectory()) {
            logger.log(Level.SEVERE, "Could not find directory '" + pickCaptchaGroupsPath.toPath() + "'");
            return;
        }
        // Download img
        downloadImageSources(pickCaptchaGroupsPath);

        logger.log(Level.INFO, "Start scanning images for all groups...");

        // Row and column bounds handed to every resize task: at least 1 each, and at most the
        // configured maximum.
        int minRows = 1;
        int maxRows = PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_IMAGE_ROW;
        int minColumns = 1;
        int maxColumns = PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_IMAGE_COLUMN;

        long startGlobal = System.currentTimeMillis();
        List<GroupedImageResizeTask> tasks = new ArrayList<>();

        // Created before the tasks run, since every task is given this folder as its cache target.
        if(!PICK_CAPTCHA_IMAGES_CACHE_DIRECTORY.exists()) {
            PICK_CAPTCHA_IMAGES_CACHE_DIRECTORY.mkdirs();
        }

        // A negative count means one thread per available processor, so -1 on an 8-core machine
        // gives 8. Zero passes through unchanged, and ForkJoinPool rejects a parallelism below 1
        // with IllegalArgumentException.
        int threads = CaptchaSettings.IMP.CAPTCHA.THREADS_FOR_GENERATION;
        if(threads < 0) {
            threads = Runtime.getRuntime().availableProcessors();
        }
        // A new pool is created on every call. The null handler leaves uncaught exceptions to
        // default handling, and false selects LIFO mode for forked tasks.
        ForkJoinPool executor = new ForkJoinPool(
                threads,
                new CustomFJPThreadFactory("ImageLoaderAndResizer", 1),
                null,
                false
        );

        // listFiles returns null on an I/O error, which the null check covers. The logged count
        // includes plain files, but the loop skips those, so only subdirectories become groups.
        File[] groupPaths = pickCaptchaGroupsPath.listFiles();
        if(groupPaths != null && groupPaths.length > 0) {
            logger.log(Level.INFO, "Found " + groupPaths.length + " potential groups.");
            for(File groupPath : groupPaths) {
                if(!groupPath.isDirectory()) {
                    continue;
                }
                tasks.add(new GroupedImageResizeTask(
                        logger,
                        executor,
                        generationStateWrapper,
                        groupPath,
                        CaptchaDataSettings.PICK_CAPTCHA_IMAGES_CACHE_DIRECTORY,
                        minRows,
                        maxRows,
                        minColumns,
                        maxColumns,
                        imageCacheType,
                        resizeMethod
                ));
            }
        }
        // Runs the tasks on the pool and collects their results. The callback receives the running
        // count and the per-second rate for the progress log.
        List<GroupedImage> result = TasksUtils.executeSimpleTasks(
                executor,
                logger,
                tasks,
                (logger, dataToGenerate, perSec) -> logger.log(
                        Level.INFO,
                        "Async image loader and resizer [" + dataToGenerate + "/+" + perSec + " ips]"
                )
        );

        // Groups are keyed by GroupedImage name; if two results share a name, the later one in the
        // list replaces the earlier one.
        Map<String, GroupedImage> groupedImages = new HashMap<>();
        for(GroupedImage groupedImage : result) {
            groupedImages.put(groupedImage.getName(), groupedImage);
        }

        // Cleanup
        Set<String> currentHashes = new HashSet<>();
        // The checksums of every resized image across all groups make up the keep-set passed to
        // doCleanup for the pick captcha cache folder.
        for(GroupedImage groupedImage : groupedImages.values()) {
            Set<ResizedImage> resizedImages = groupedImage.getImages();
            for(ResizedImage resizedImage : resizedImages) {
                currentHashes.add(resizedImage.getChecksum());
            }
        }
        CacheCleanupUtils.doCleanup(
                logger,
                CaptchaDataSettings.PICK_CAPTCHA_IMAGES_CACHE_DIRECTORY,
                currentHashes,
                (logger, count) -> logger.log(
                        Level.INFO,
                        "Deleted " + count + " outdated cached pick captcha image files."
                )
        );

        // Published only after cleanup, as an unmodifiable view. Readers therefore get either the
        // previous value or the finished map, never a partly filled one, and they cannot change
        // it.
        forPickCaptchaGroupedImages = Collections.unmodifiableMap(groupedImages);
        long endGlobal = System.currentTimeMillis();
        // The elapsed time starts after the download step, so it covers scanning, resizing and
        // cleanup only.
        logger.log(Level.INFO, "Images groups successfully loaded in " + (endGlobal - startGlobal) + "ms");
    }

    /**
     * Drops the reference so the grouped images can be collected. The getter returns null until
     * loadGroupedImages runs again.
     */
    public void unloadGroupedImages() {
        forPickCaptchaGroupedImages = null;
    }

    /**
     * For each source and each group it names, creates the group folder if needed and downloads
     * images numbered 1 up to the source's image count. Each group gets a new fixed pool, and the
     * method waits for that pool to terminate before moving on. Groups are therefore handled one
     * after another, while the images within a group download in parallel.
     */
    private void downloadImageSources(File pickCaptchaGroupsPath) {
        if(imageDataSources.isEmpty()) {
            return;
        }
        // The requested size follows the configured grid: width is 128 times MAX_IMAGE_ROW and
        // height is 128 times MAX_IMAGE_COLUMN. With 3 rows and 2 columns, images are requested at
        // 384 by 256.
        int imageWidth = 128 * PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_IMAGE_ROW;
        int imageHeight = 128 * PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_IMAGE_COLUMN;
        logger.log(Level.INFO, "Starting downloading image sources...");
        long start = System.currentTimeMillis();
        for(ImageDataSource imageDataSource : imageDataSources) {
            int maxImages = imageDataSource.getImagesCount();
            for(String groupName : imageDataSource.getGroups()) {
                // THREAD_POOL sets the worker count, and newFixedThreadPool throws
                // IllegalArgumentException if it is below 1. The cast holds because
                // newFixedThreadPool returns a ThreadPoolExecutor.
                ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
                        PickCaptchaSettings.IMP.PICK_CAPTCHA.IMAGE_SOURCES.THREAD_POOL
                );

                List<Runnable> tasks = new ArrayList<>();
                // The total used by the progress log; it equals maxImages, the loop bound.
                int imagesToGenerateCount = imageDataSource.getImagesCount();
                File groupFile = new File(pickCaptchaGroupsPath, groupName);
                if(!groupFile.exists()) {
                    groupFile.mkdirs();
                }
                // Image names are the decimal numbers '1' through maxImages. A count of 0 creates
                // no tasks, so the pool terminates right after shutdown and the wait loop ends at
                // once.
                for(int i = 1; i <= maxImages; i++) {
                    // Immutable
                    int imageNumber = i;
                    // An IllegalStateException from the source stops the whole group: shutdownNow
                    // drops queued downloads and interrupts running ones. Any other exception
                    // fails only that one image.
                    tasks.add((Runnable) () -> {
                        try {
                            imageDataSource.downloadAndSaveImage(
                                    groupFile,
                                    groupName,
                                    String.valueOf(imageNumber),
                                    imageWidth,
                                    imageHeight
                            );
                        }catch (IllegalStateException e) {
                            executor.shutdownNow();
                            logger.log(Level.SEVERE, "Failed to download image", e);
                        }catch (Exception e) {
                            logger.log(Level.SEVERE, "Failed to download image", e);
                        }
                    });
                }
                // The futures are kept so the progress loop can count downloads that have not
                // finished.
                List<Future<?>> future = new ArrayList<>();
                for(Runnable task : tasks) {
                    future.add(executor.submit(task));
                }
                // No more tasks are accepted; already submitted tasks still run.
                executor.shutdown();
                // time marks the last progress report, and oldImagesCount holds the completed
                // count at that report.
                long time = System.currentTimeMillis();
                long oldImagesCount = 0;

                // Polls every 50 ms until the pool has terminated, and logs progress at most once
                // per second.
                while (!executor.isTerminated()) {
                    // 1 second
                    if(System.currentTimeMillis() - time >= 1000) {
                        time = System.currentTimeMillis();

                        // The value returned is treated as the number of pending downloads.
                        // Completed equals the total minus pending, and the rate is the change
                        // since the last report. For 20 images with 5 pending after one second, 15
                        // are done at +15; with 2 pending a second later, 18 are done at +3.
                        long waitTasksCount = TasksUtils.findWaitTasksCount(future);

                        long currentCount = (imagesToGenerateCount - waitTasksCount);
                        long perSec = currentCount - oldImagesCount;
                        oldImagesCount = currentCount;

                        // The progress line is suppressed when AUTO_REGENERATE_HIDE_MESSAGES is
                        // set.
                        if(!CaptchaSettings.IMP.CAPTCHA.AUTO_REGENERATE_HIDE_MESSAGES) {
                            logger.log(Level.INFO, "Async downloading images from '" + imageDataSource.getName() + "' for group '" + groupName + "' [" + (imagesToGenerateCount - waitTasksCount) + "/" + imagesToGenerateCount + "/+" + perSec + " ips]");
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // Cancel
                        logger.log(Level.WARNING, "Failed to download images", e);
                        // Returning here ends the whole method, skipping the remaining groups, the
                        // remaining sources and the final timing log. The pool was already shut
                        // down, so it still runs the tasks it holds. Thread.sleep clears the
                        // interrupt status when it throws.
                        return;
                    }
                }
            }
        }
        long end = System.currentTimeMillis();
        logger.log(Level.INFO, "Image sources downloaded in " + (end - start) + "ms");
    }

    /**
     * Builds the name-to-template map in a fixed order. The plain kinds come first: dithering,
     * image, curve, gradient, ripple, noise, splitter, rotation, transparent, mirror, the three
     * answer kinds, copy and paste. Wrapper kinds follow and look up their targets in the map as
     * it stands at that point: colorize, then chance, then random, then groups. So a chance layer
     * can wrap a colorize layer, but a colorize layer cannot wrap a chance layer, which is not yet
     * present.
     */
    private Map<String, RenderLayer> createRenderLayersTemplates(Set<String> globalImagesHashes, ForkJoinPool executor) {
        Map<String, RenderLayer> renderLayerTemplates = new HashMap<>();
        // The local array shadows the colors field, which is why the gradient loop refers to
        // this.colors. Each palette Color is reduced to its packed ARGB int for the dithering
        // layer.
        Color[] colors = MapPalette.createColorsWithoutTransparentFor_1_17();
        int[] rgbColors = new int[colors.length];
        for(int i = 0; i < colors.length; i++) {
            rgbColors[i] = colors[i].getRGB();
        }
        RenderLayerDithering renderLayerDithering = new RenderLayerDithering("dithering", rgbColors);
        // Registered before any configured template. A configured image, curve, gradient, ripple,
        // noise, splitter, rotation or transparent template named 'dithering' is therefore
        // rejected by checkAndAddTemplate, while the later kinds that use put would replace it.
        renderLayerTemplates.put("dithering", renderLayerDithering);
        // Image templates receive globalImagesHashes, the image cache format and resize method
        // parsed earlier in onLoad, and the global images cache folder.
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.IMAGE_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.IMAGE_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.IMAGE_LAYER_TEMPLATE data = template.getValue();
            RenderLayerImage renderLayer = new RenderLayerImage(
                    template.getKey(),
                    logger,
                    data.IGNORE_TRANSPARENT,
                    data.IMAGES,
                    globalImagesHashes,
                    imageCacheType,
                    resizeMethod,
                    GLOBAL_IMAGES_CACHE_DIRECTORY,
                    checkingFactories
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CURVE_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.CURVE_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CURVE_LAYER_TEMPLATE data = template.getValue();
            // Cap and join names are matched case-insensitively. An unknown name logs a severe
            // message and falls back to ROUND, so a bad value never drops the curve template.
            RenderLayerCurve.CapType capType;
            try {
                capType = RenderLayerCurve.CapType.valueOf(data.CAP_TYPE.toUpperCase(Locale.ROOT));
            }catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to parse cap type '" + data.CAP_TYPE + "' for curve render layer '" + template.getKey() + "'");
                capType = RenderLayerCurve.CapType.ROUND;
            }
            RenderLayerCurve.JoinType joinType;
            try {
                joinType = RenderLayerCurve.JoinType.valueOf(data.JOIN_TYPE.toUpperCase(Locale.ROOT));
            }catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to parse join type '" + data.JOIN_TYPE + "' for curve render layer '" + template.getKey() + "'");
                joinType = RenderLayerCurve.JoinType.ROUND;
            }
            RenderLayerCurve renderLayer = new RenderLayerCurve(
                    template.getKey(),
                    data.COUNT,
                    (float) data.SIZE,
                    data.FIRST_OFFSET,
                    data.SECOND_OFFSET,
                    capType,
                    joinType
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.GRADIENT_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.GRADIENT_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.GRADIENT_LAYER_TEMPLATE data = template.getValue();
            // this.colors is the list decoded in onLoad, passed as the same instance, so it must
            // already be filled when this runs.
            RenderLayerGradient renderLayer = new RenderLayerGradient(
                    template.getKey(),
                    data.IGNORE_TRANSPARENT,
                    this.colors,
                    data.MIN_COLORS,
                    data.MAX_COLORS
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }

        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.RIPPLE_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.RIPPLE_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.RIPPLE_LAYER_TEMPLATE data = template.getValue();
            RenderLayerRipple renderLayer = new RenderLayerRipple(
                    template.getKey(),
                    data.WIDTH,
                    data.HEIGHT
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NOISE_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.NOISE_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NOISE_LAYER_TEMPLATE data = template.getValue();
            RenderLayerNoise renderLayer = new RenderLayerNoise(
                    template.getKey(),
                    data.PERCENT
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.SPLITTER_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.SPLITTER_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.SPLITTER_LAYER_TEMPLATE data = template.getValue();
            RenderLayerSplitter renderLayer = new RenderLayerSplitter(
                    template.getKey(),
                    data.CHUNK_COUNT
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ROTATION_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.ROTATION_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ROTATION_LAYER_TEMPLATE data = template.getValue();
            RenderLayerRotation renderLayer = new RenderLayerRotation(
                    template.getKey(),
                    data.FRAMED,
                    data.FRAMED_COUNT,
                    data.EXACT
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.TRANSPARENT_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.TRANSPARENT_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.TRANSPARENT_LAYER_TEMPLATE data = template.getValue();
            RenderLayerTransparent renderLayer = new RenderLayerTransparent(
                    template.getKey(),
                    data.ALPHA_LEVEL
            );
            checkAndAddTemplate(renderLayerTemplates, template.getKey(), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.MIRROR_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.MIRROR_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.MIRROR_LAYER_TEMPLATE data = template.getValue();
            RenderLayerMirror renderLayer = new RenderLayerMirror(
                    template.getKey(),
                    data.HORIZONTAL
            );
            // From mirror templates onward, entries are stored with put instead of
            // checkAndAddTemplate, so an existing name is silently replaced rather than rejected.
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }



        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE data = template.getValue();
            // Each answer template wraps a factory built from the template name, its
            // configuration, the font cache format and FONTS_CACHE_DIRECTORY. getGlobalFontsHashes
            // later reads the RenderLayerAnswer entries to find which fonts are in use.
            RenderLayerAnswer renderLayer = new RenderLayerAnswer(
                    template.getKey(),
                    new CodeAnswerFactory(
                            template.getKey(),
                            logger,
                            checkingFactories,
                            data,
                            fontCacheType,
                            FONTS_CACHE_DIRECTORY
                    )
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE data = template.getValue();
            RenderLayerAnswer renderLayer = new RenderLayerAnswer(
                    template.getKey(),
                    new ArithmeticAnswerFactory(
                            template.getKey(),
                            logger,
                            checkingFactories,
                            data,
                            fontCacheType,
                            FONTS_CACHE_DIRECTORY
                    )
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE data = template.getValue();
            RenderLayerAnswer renderLayer = new RenderLayerAnswer(
                    template.getKey(),
                    new NumberSpellingFactory(
                            template.getKey(),
                            logger,
                            checkingFactories,
                            data,
                            fontCacheType,
                            FONTS_CACHE_DIRECTORY
                    )
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }

        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.COPY_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.COPY_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.COPY_LAYER_TEMPLATE data = template.getValue();
            // Copy and paste layers store only the configured ID, and that ID is not checked
            // against the map here.
            RenderLayerCopy renderLayer = new RenderLayerCopy(
                    template.getKey(),
                    data.ID
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.PASTE_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.PASTE_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.PASTE_LAYER_TEMPLATE data = template.getValue();
            RenderLayerPaste renderLayer = new RenderLayerPaste(
                    template.getKey(),
                    data.ID,
                    data.IGNORE_TRANSPARENT
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.COLORIZE_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.COLORIZE_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.COLORIZE_LAYER_TEMPLATE data = template.getValue();
            // The target is looked up by lower-cased name among the templates built so far. If it
            // is missing, the colorize template is skipped entirely after a severe log.
            RenderLayer layer = renderLayerTemplates.get(data.RENDER_LAYER.toLowerCase(Locale.ROOT));
            if(layer == null) {
                logger.log(
                        Level.SEVERE,
                        "Failed to find render layer '" + data.RENDER_LAYER.toLowerCase(Locale.ROOT) + "' for colorize render layer '" + template.getKey() + "'"
                );
                continue;
            }
            RenderLayerColorize renderLayer = new RenderLayerColorize(
                    template.getKey(),
                    layer,
                    data.RED,
                    data.GREEN,
                    data.BLUE,
                    data.ALPHA
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }

        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CHANCE_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.CHANCE_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CHANCE_LAYER_TEMPLATE data = template.getValue();
            // A chance layer can wrap any earlier kind, including colorize layers. Whether it can
            // wrap another chance layer depends on the iteration order of the configured map.
            RenderLayer layer = renderLayerTemplates.get(data.RENDER_LAYER.toLowerCase(Locale.ROOT));
            if(layer == null) {
                logger.log(
                        Level.SEVERE,
                        "Failed to find render layer '" + data.RENDER_LAYER.toLowerCase(Locale.ROOT) + "' for chance render layer '" + template.getKey() + "'"
                );
                continue;
            }
            RenderLayerChance renderLayer = new RenderLayerChance(
                    template.getKey(),
                    layer,
                    data.CHANCE
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }

        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.RANDOM_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.RANDOM_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.RANDOM_LAYER_TEMPLATE data = template.getValue();
            // Unlike colorize and chance, a missing member is skipped while the random template is
            // still created. Its list can end up empty when no name resolves.
            List<RenderLayer> renderLayers = new ArrayList<>();
            for(String layer : data.LAYERS) {
                RenderLayer found = renderLayerTemplates.get(layer.toLowerCase(Locale.ROOT));
                if(found == null) {
                    logger.log(
                            Level.SEVERE,
                            "Failed to find render layer '" + layer + "' for random render layer '" + template.getKey() + "'"
                    );
                    continue;
                }
                renderLayers.add(found);
            }
            RenderLayerRandom renderLayer = new RenderLayerRandom(
                    template.getKey(),
                    renderLayers
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }
        for(Map.Entry<String, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.GROUPS_LAYER_TEMPLATE> template : CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.GROUPS_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.GROUPS_LAYER_TEMPLATE data = template.getValue();
            // Group templates are resolved through loadGroupedLayers, which calls lazyLoad on each
            // layer it finds, using the onLoad executor. Within template building, this is the
            // only step that triggers lazyLoad.
            List<RenderLayer> renderLayers = loadGroupedLayers(
                    data.LAYERS,
                    renderLayerTemplates,
                    executor
            );
            RenderLayerGroups renderLayer = new RenderLayerGroups(
                    template.getKey(),
                    renderLayers
            );
            renderLayerTemplates.put(template.getKey().toLowerCase(Locale.ROOT), renderLayer);
        }

        return renderLayerTemplates;
    }

    /**
     * Lower-cases the name and refuses duplicates: the first template with a given name is kept,
     * and later ones are logged and dropped. For example, configuring 'Noise' as both an image and
     * a curve template keeps the image template under 'noise'.
     */
    private void checkAndAddTemplate(Map<String, RenderLayer> templates, String name, RenderLayer template) {
        // Lower case
        name = name.toLowerCase(Locale.ROOT);
        if(templates.get(name) != null) {
            logger.log(Level.SEVERE, "Failed to add render layer template: A template with '" + name + "' name already exists!");
            return;
        }
        templates.put(name, template);
    }

    /**
     * Load data via multiThreads. Tasks will added to queue and wait for it finish.
     * @return data. Can be empty.
     */
    public List<ResizedGif> loadGifs(FilePaths paths, int minRows, int maxRows, int minColumns, int maxColumns) {
        // Resolves the existing gif files from the given paths. Null paths, or no existing file,
        // return an immutable empty list without creating a pool. Otherwise one GifResizeTask per
        // file runs on a new pool, and the results come back as the list returned by
        // TasksUtils.executeSimpleTasks.
        List<File> files = new ArrayList<>();
        if(paths != null) {
            files = paths.calculateExistsFiles(logger, "gifs");
        }
        if(files.isEmpty()) {
            return Collections.emptyList();
        }

        // The same thread rule as loadGroupedImages applies: a negative value means the number of
        // available processors.
        int threads = CaptchaSettings.IMP.CAPTCHA.THREADS_FOR_GENERATION;
        if(threads < 0) {
            threads = Runtime.getRuntime().availableProcessors();
        }

        ForkJoinPool executor = new ForkJoinPool(
                threads,
                new CustomFJPThreadFactory("GifLoaderAndResizer", 1),
                null,
                false
        );

        List<GifResizeTask> tasks = new ArrayList<>();
        for(File file : files) {
            tasks.add(new GifResizeTask(logger, executor, GLOBAL_GIFS_CACHE_DIRECTORY, minRows, maxRows, minColumns, maxColumns, gifCacheType, resizeMethod, file));
        }
        return TasksUtils.executeSimpleTasks(
                executor,
                logger,
                tasks,
                (logger, dataToGenerate, perSec) -> logger.log(
                        Level.INFO,
                        "Async gif loader and resizer [" + dataToGenerate + "/+" + perSec + " ips]"
                )
        );
    }

    /**
     * Load grouped render layer with name parsing
     * @param configGroups configured groups, each in format: LAYER1>LAYER2>...
     * @return data. Can be empty
     */
    public List<RenderLayer> loadGroupedLayers(List<String> configGroups, Map<String, RenderLayer> renderLayerTemplates, ForkJoinPool executor) {
        // Null or empty input yields an immutable empty list. Each entry becomes one GroupedLayer
        // built from its parsed layers. Empty strings, and entries where no name resolves, are
        // left out, so the result can be shorter than the input. For example, ['a>b', '', 'zzz']
        // with only a and b known gives one GroupedLayer and logs 'zzz' as unknown.
        if(configGroups == null || configGroups.isEmpty()) {
            return Collections.emptyList();
        }
        List<RenderLayer> groupedLayers = new ArrayList<>();
        for(String rawGroup : configGroups) {
            if(rawGroup.isEmpty()) {
                continue;
            }
            List<RenderLayer> renderLayers = loadRenderLayers(
                    rawGroup,
                    renderLayerTemplates,
                    executor
            );
            if(renderLayers.isEmpty()) {
                continue;
            }
            groupedLayers.add(new GroupedLayer(renderLayers));
        }
        return groupedLayers;
    }
    /**
     * Load render layer with name parsing
     * @param configLayers configured layers in format: LAYER1>LAYER2>...
     * @return data. Can be empty
     */
    public List<RenderLayer> loadRenderLayers(String configLayers, Map<String, RenderLayer> renderLayerTemplates, ForkJoinPool executor) {
        // Splits on '>' and looks up each part by lower-cased name, keeping the order, so
        // 'Image>noise>Code' looks up image, noise and code. Parts are not trimmed: 'image >
        // noise' looks up 'image ' and ' noise', and both fail. Unknown names are logged and
        // skipped. String.split drops trailing empty parts, but a leading '>' yields an empty name
        // that is logged as unknown. Each found layer has lazyLoad called every time it is listed,
        // and the same shared template instance is returned for every use.
        if(configLayers == null || configLayers.isEmpty()) {
            return Collections.emptyList();
        }
        List<RenderLayer> layers = new ArrayList<>();
        // Parse stage templates divided by >
        String[] rawLayers = configLayers.split(">");
        for(String rawLayer : rawLayers) {
            RenderLayer renderLayer = renderLayerTemplates.get(rawLayer.toLowerCase(Locale.ROOT));
            if(renderLayer == null) {
                logger.log(Level.SEVERE, "Unknown render layer template name: '" + rawLayer + "'!");
            }else {
                renderLayer.lazyLoad(executor);
                layers.add(renderLayer);
            }
        }
        return layers;
    }

    /**
     * Returns a new list holding the gifs of the animated hand, animated framed and animated
     * framed puzzle holders, in that order. Adding to or removing from it does not change the
     * holders' own lists.
     */
    public List<ResizedGif> getAllGifs() {
        List<ResizedGif> gifs = new ArrayList<>();
        gifs.addAll(animatedHandCaptchaData.getAnimatedCaptchaGif());
        gifs.addAll(animatedFramedCaptchaData.getAnimatedCaptchaGif());
        gifs.addAll(animatedFramedPuzzleData.getAnimatedCaptchaGif());
        return gifs;
    }

    public CheckingFactoriesImpl getCheckingFactories() {
        return checkingFactories;
    }

    /**
     * Returns the live list, which onLoad clears and refills, so callers holding it see those
     * changes.
     */
    public List<Color> getColors() {
        return colors;
    }

    public HandCaptchaData getHandCaptchaData() {
        return handCaptchaData;
    }

    public AnimatedHandCaptchaData getAnimatedHandCaptchaData() {
        return animatedHandCaptchaData;
    }

    public FramedCaptchaData getFramedCaptchaData() {
        return framedCaptchaData;
    }

    public AnimatedFramedCaptchaData getAnimatedFramedCaptchaData() {
        return animatedFramedCaptchaData;
    }

    public FramedPuzzleData getFramedPuzzleData() {
        return framedPuzzleData;
    }

    public AnimatedFramedPuzzleData getAnimatedFramedPuzzleData() {
        return animatedFramedPuzzleData;
    }

    public PickCaptchaData getPickCaptchaData() {
        return pickCaptchaData;
    }

    /**
     * This getter and the format and resize getters below return what the last onLoad parsed.
     * Before the first onLoad they return the field initializers.
     */
    public CombinedCaptchaFileCacheType getCaptchaFileCacheType() {
        return captchaFileCacheType;
    }

    public ImageCacheType getImageCacheType() {
        return imageCacheType;
    }

    public GifCacheType getGifCacheType() {
        return gifCacheType;
    }

    public FontCacheType getFontCacheType() {
        return fontCacheType;
    }

    public Scalr.Method getResizeMethod() {
        return resizeMethod;
    }

    /**
     * Returns the live list, which onLoad clears and rebuilds.
     */
    public List<ImageDataSource> getImageDataSources() {
        return imageDataSources;
    }

    /**
     * Null before loadGroupedImages completes and after unloadGroupedImages, so callers must
     * handle null.
     */
    public Map<String, GroupedImage> getForPickCaptchaGroupedImages() {
        return forPickCaptchaGroupedImages;
    }
}
