/*
 * Generates the anti-bot captcha images on one background thread, one captcha kind after another,
 * and can repeat that on a timer. onLoad loads the captcha data, starts a run and, when a positive
 * regeneration time is set, schedules more runs. generateImages uses the lock and the volatile
 * generation flag so only one provider thread runs at a time; that thread calls generateCaptcha
 * for each kind in a fixed order. generateCaptcha resizes the holder array when the configured
 * count changes, picks holders that are dirty and unused for long enough, and fills them with
 * tasks on a fresh ForkJoinPool that it polls until no worker is active. The shared
 * GenerationStateWrapper carries cancellation from onUnload into generateCaptcha and the tasks,
 * and the provider thread resets it when it ends.
 */
package net.caltano.nullcordx.antibot.captcha;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.LocalScheduler;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.AntiBotManagerImpl;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.painter.MapPalette;
import net.caltano.nullcordx.antibot.captcha.settings.CaptchaDataSettings;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.AnimatedFramedCaptchaGenerationTask;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.AnimatedFramedPuzzleGenerationTask;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.AnimatedHandCaptchaGenerationTask;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.CaptchaGenerationTask;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.FramedCaptchaGenerationTask;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.FramedPuzzleGenerationTask;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.HandCaptchaGenerationTask;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.PickCaptchaGenerationTask;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.cache.CachedCaptchaManagerImpl;
import net.caltano.nullcordx.cache.CachedCaptchaPacketsImpl;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.HandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.CustomFJPThreadFactory;
import net.caltano.nullcordx.utils.TasksUtils;

/**
 * Component for generate captcha
 */
@Singleton
public class CaptchaGenerator extends ManagerComponent {

    /**
     * Used only by scheduleRegen to run generateImages on a fixed delay.
     */
    private final LocalScheduler localScheduler;
    private final AntiBotManagerImpl antiBotManager;
    private final CheckingFactoriesImpl checkingFactories;
    private final CaptchaDataSettings captchaDataSettings;
    private final CachedCaptchaManagerImpl cachedCaptchaManager;
    /**
     * The same wrapper instance goes to every generation task; onUnload sets it cancelled,
     * generateCaptcha checks it before each kind, and the provider thread's finally block resets
     * it.
     */
    private final GenerationStateWrapper generationStateWrapper = new GenerationStateWrapper();
    // lock for generation
    private final Object lock = new Object();
    // current state
    private volatile boolean generation = false;
    // thread for generation captchas
    private volatile Thread providerThread = null;

    /**
     * The name passed to the superclass becomes componentName, which appears in the log line
     * written when captcha generation is disabled.
     */
    @Inject
    public CaptchaGenerator(NullCordXLogger logger, NullCordXImpl nullCordX, LocalScheduler localScheduler
            , AntiBotManagerImpl antiBotManager, CheckingFactoriesImpl checkingFactories
            , CaptchaDataSettings captchaDataSettings, CachedCaptchaManagerImpl cachedCaptchaManager) {
        super(logger, nullCordX, "CaptchaGenerator");
        this.localScheduler = localScheduler;
        this.antiBotManager = antiBotManager;
        this.checkingFactories = checkingFactories;
        this.captchaDataSettings = captchaDataSettings;
        this.cachedCaptchaManager = cachedCaptchaManager;
    }

    /**
     * Captcha data must be loaded before generateImages, because the provider thread starts at
     * once and its task factories read colors, render layers and file caches from
     * captchaDataSettings.
     */
    @Override
    protected void onLoad(ForkJoinPool executor) {
        // When no check needs a captcha, nothing is loaded, generated or scheduled, so onUnload
        // later finds captchaDataSettings not loaded.
        if (!checkingFactories.isNeedGenerateCaptcha()) {
            logger.log(Level.INFO, componentName + " disabled: Not used anywhere in the antibot settings!");
            return;
        }
        captchaDataSettings.load(executor); // Loading all for captcha
        // Returns as soon as the provider thread starts, so onLoad does not wait for generation
        // and scheduling happens at once; with force false, only dirty holders are rebuilt unless
        // a configured count changed.
        generateImages(executor, false, false); // generating content
        scheduleRegen(); // scheduled captcha update
    }

    @Override
    protected void onUnload() {
        // Setting the flag first makes generateCaptcha skip every kind not yet started, and the
        // running tasks hold the same wrapper.
        generationStateWrapper.setCancelled(true); // set state, what captcha was canceled
        // Copied into a local because the provider thread sets the volatile field to null in its
        // finally block, which could happen between the null check and join.
        Thread thread = providerThread;
        if (thread != null) { // wait until the captcha finishes generating
            try {
                // Blocks until the provider thread has finished its finally block, so captcha data
                // is not unloaded while workers still read it.
                thread.join();
            } catch (InterruptedException e) {
                // An interrupt while waiting aborts the unload, and the captcha data stays loaded.
                throw new RuntimeException(e);
            }
        }
        generationStateWrapper.setCancelled(false); // no thread left to clear it, so the next load can generate
        // Guarded because onLoad returns before loading anything when no check needs captcha.
        if (captchaDataSettings.isLoaded()) {
            captchaDataSettings.unload(); // unload
        }
    }

    /**
     * Generate all captcha
     *
     * @param externalExecutor external executor passed to the animation data loading
     * @param hideMessages     hide generation messages
     * @param force            force regeneration of all captcha
     * @return true if captcha already generating, else starts generation and returns false
     */
    public boolean generateImages(ForkJoinPool externalExecutor, boolean hideMessages, boolean force) {
        // The check and the set happen under one lock so onLoad and the scheduled task cannot both
        // start a thread; the provider thread clears the flag later without the lock, and the
        // volatile field makes that visible here.
        synchronized (lock) { // locking state
            if (generation) {
                // A call made while a run is active is dropped, not queued, so a scheduled tick
                // during a long run does nothing.
                return true;
            }
            generation = true;
            // The thread runs the kinds in sequence: hand, animated hand, framed, animated framed,
            // framed puzzle, animated framed puzzle, pick; each kind's pool must go idle before
            // the next kind starts.
            Thread thread = new Thread(() -> {
                // create compressor when in the thread
                CompressorThreadLocal compressorThreadLocal = new CompressorThreadLocal(ConfigSettings.IMP.PERFORMANCE.COMPRESSION.CACHED_PACKET.LEVEL);
                // This one compressor holder is shared by every task of every kind in this run and
                // is closed only in the finally block after the last kind.
                try {
                    // generating static hand captcha
                    generateCaptcha(
                            () -> new CaptchaGenerationConditionResult(checkingFactories.isNeedGenerateHandCaptcha()),
                            cachedCaptchaManager.getCachedHandCaptchaPackets(),
                            (executor, holder) -> new HandCaptchaGenerationTask(
                                    executor,
                                    logger,
                                    nullCordX,
                                    generationStateWrapper,
                                    compressorThreadLocal,
                                    force,
                                    holder,
                                    captchaDataSettings.getColors(),
                                    captchaDataSettings.getHandCaptchaData().getGroupedRenderLayers(),
                                    captchaDataSettings.getHandCaptchaData().getPostRenderLayers(),
                                    cachedCaptchaManager.getHandCaptchaSettingsHash(),
                                    captchaDataSettings.getCaptchaFileCacheType().getHandCaptchaFileCache()
                            ),
                            HandCaptchaSettings.IMP.HAND_CAPTCHA.IMAGES_COUNT,
                            hideMessages,
                            force
                    );

                    // generating animated hand captcha
                    generateCaptcha(
                            () -> {
                                // generateCaptcha checks this condition first, so when the kind is
                                // not needed the animation preload below never runs.
                                if (checkingFactories.isNeedGenerateAnimatedHandCaptcha()) {
                                    return new CaptchaGenerationConditionResult(true);
                                }
                                return new CaptchaGenerationConditionResult(false);
                            },
                            cachedCaptchaManager.getCachedAnimatedHandCaptchaPackets(),
                            (executor, holder) -> new AnimatedHandCaptchaGenerationTask(
                                    executor,
                                    logger,
                                    nullCordX,
                                    generationStateWrapper,
                                    compressorThreadLocal,
                                    force,
                                    holder,
                                    captchaDataSettings.getColors(),
                                    captchaDataSettings.getAnimatedHandCaptchaData().getGroupedRenderLayers(),
                                    captchaDataSettings.getAnimatedHandCaptchaData().getPostRenderLayers(),
                                    cachedCaptchaManager.getAnimatedHandCaptchaSettingsHash(),
                                    captchaDataSettings.getCaptchaFileCacheType().getAnimatedHandCaptchaFileCache(),
                                    captchaDataSettings.getAnimatedHandCaptchaData().getGifGenerator(),
                                    AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.REVERSE_ANIMATION
                            ),
                            AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.IMAGES_COUNT,
                            () -> cachedCaptchaManager.loadAnimationDataForCaptcha(externalExecutor), // preload animation data
                            null, // doing nothing after generation
                            hideMessages,
                            force
                    );

                    // generating static framed captcha
                    generateCaptcha(
                            () -> new CaptchaGenerationConditionResult(checkingFactories.isNeedGenerateFramedCaptcha()),
                            cachedCaptchaManager.getCachedFramedCaptchaPackets(),
                            (executor, holder) -> new FramedCaptchaGenerationTask(
                                    executor,
                                    logger,
                                    nullCordX,
                                    generationStateWrapper,
                                    compressorThreadLocal,
                                    force,
                                    holder,
                                    captchaDataSettings.getColors(),
                                    captchaDataSettings.getFramedCaptchaData().getGroupedRenderLayers(),
                                    captchaDataSettings.getFramedCaptchaData().getPostRenderLayers(),
                                    cachedCaptchaManager.getFramedCaptchaSettingsHash(),
                                    captchaDataSettings.getCaptchaFileCacheType().getFramedCaptchaFileCache()
                            ),
                            FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.IMAGES_COUNT,
                            hideMessages,
                            force
                    );

                    // generating animated framed captcha
                    generateCaptcha(
                            () -> {
                                // When false, generateCaptcha returns before its preTask, so
                                // loadAnimationDataForCaptcha is not called for this kind.
                                if (checkingFactories.isNeedGenerateAnimatedFramedCaptcha()) {
                                    return new CaptchaGenerationConditionResult(true);
                                }
                                return new CaptchaGenerationConditionResult(false);
                            },
                            cachedCaptchaManager.getCachedAnimatedFramedCaptchaPackets(),
                            (executor, holder) -> new AnimatedFramedCaptchaGenerationTask(
                                    executor,
                                    logger,
                                    nullCordX,
                                    generationStateWrapper,
                                    compressorThreadLocal,
                                    force,
                                    holder,
                                    captchaDataSettings.getColors(),
                                    captchaDataSettings.getAnimatedFramedCaptchaData().getGroupedRenderLayers(),
                                    captchaDataSettings.getAnimatedFramedCaptchaData().getPostRenderLayers(),
                                    cachedCaptchaManager.getAnimatedFramedCaptchaSettingsHash(),
                                    captchaDataSettings.getCaptchaFileCacheType().getAnimatedFramedCaptchaFileCache(),
                                    captchaDataSettings.getAnimatedFramedCaptchaData().getGifGenerator(),
                                    AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.REVERSE_ANIMATION
                            ),
                            AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.IMAGES_COUNT,
                            () -> cachedCaptchaManager.loadAnimationDataForCaptcha(externalExecutor), // preload animation data
                            null, // doing nothing after generation
                            hideMessages,
                            force
                    );

                    // generating static framed puzzle captcha
                    generateCaptcha(
                            () -> new CaptchaGenerationConditionResult(checkingFactories.isNeedGenerateFramedPuzzle()),
                            cachedCaptchaManager.getCachedFramedPuzzlePackets(),
                            (executor, holder) -> new FramedPuzzleGenerationTask(
                                    executor,
                                    logger,
                                    nullCordX,
                                    generationStateWrapper,
                                    compressorThreadLocal,
                                    force,
                                    holder,
                                    captchaDataSettings.getColors(),
                                    captchaDataSettings.getFramedPuzzleData().getGroupedRenderLayers(),
                                    captchaDataSettings.getFramedPuzzleData().getPostRenderLayers(),
                                    cachedCaptchaManager.getFramedPuzzleSettingsHash(),
                                    captchaDataSettings.getCaptchaFileCacheType().getFramedPuzzleFileCache()
                            ),
                            FramedPuzzleSettings.IMP.FRAMED_PUZZLE.IMAGES_COUNT,
                            hideMessages,
                            force
                    );

                    // generating animated framed puzzle captcha
                    generateCaptcha(
                            () -> {
                                // Each animated kind has the same preTask, so
                                // loadAnimationDataForCaptcha can run up to three times in one
                                // pass when all three animated kinds have dirty holders.
                                if (checkingFactories.isNeedGenerateAnimatedFramedPuzzle()) {
                                    return new CaptchaGenerationConditionResult(true);
                                }
                                return new CaptchaGenerationConditionResult(false);
                            },
                            cachedCaptchaManager.getCachedAnimatedFramedPuzzlePackets(),
                            (executor, holder) -> new AnimatedFramedPuzzleGenerationTask(
                                    executor,
                                    logger,
                                    nullCordX,
                                    generationStateWrapper,
                                    compressorThreadLocal,
                                    force,
                                    holder,
                                    captchaDataSettings.getColors(),
                                    captchaDataSettings.getAnimatedFramedPuzzleData().getGroupedRenderLayers(),
                                    captchaDataSettings.getAnimatedFramedPuzzleData().getPostRenderLayers(),
                                    cachedCaptchaManager.getAnimatedFramedPuzzleSettingsHash(),
                                    captchaDataSettings.getCaptchaFileCacheType().getAnimatedFramedPuzzleFileCache(),
                                    captchaDataSettings.getAnimatedFramedPuzzleData().getGifGenerator(),
                                    AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.REVERSE_ANIMATION
                            ),
                            AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.IMAGES_COUNT,
                            () -> cachedCaptchaManager.loadAnimationDataForCaptcha(externalExecutor), // preload animation data
                            null, // doing nothing after generation
                            hideMessages,
                            force
                    );

                    // generating pick captcha
                    generateCaptcha(
                            () -> new CaptchaGenerationConditionResult(checkingFactories.isNeedGeneratePickCaptcha()),
                            cachedCaptchaManager.getCachedPickCaptchaPackets(),
                            (executor, holder) -> new PickCaptchaGenerationTask(
                                    executor,
                                    logger,
                                    nullCordX,
                                    generationStateWrapper,
                                    compressorThreadLocal,
                                    force,
                                    holder,
                                    captchaDataSettings.getColors(),
                                    null, // pick not using grouped layers
                                    captchaDataSettings.getPickCaptchaData().getPostRenderLayers(),
                                    cachedCaptchaManager.getPickCaptchaSettingsHash(),
                                    captchaDataSettings.getCaptchaFileCacheType().getPickCaptchaFileCache(),
                                    captchaDataSettings.getForPickCaptchaGroupedImages()
                            ),
                            PickCaptchaSettings.IMP.PICK_CAPTCHA.IMAGES_COUNT,
                            () -> {
                                // Loading data for pick captchas
                                captchaDataSettings.loadGroupedImages(generationStateWrapper);
                                // Runs the cached packet manager's post tasks after the grouped
                                // images are loaded and before any pick worker is created.
                                nullCordX.getCachedPacketManager().executePostTasks();
                            },
                            captchaDataSettings::unloadGroupedImages,
                            hideMessages,
                            force
                    );
                } catch (Throwable e) {
                    // Any Throwable from one kind stops the remaining kinds of this run; the
                    // return leaves only the lambda, and the finally block below still runs.
                    logger.log(Level.SEVERE, "Failed to generate captcha", e);
                    return;
                } finally {
                    // The nested try makes the state reset run even if closing compressors or
                    // unloading palette colors throws; without it, generation would stay true and
                    // every later generateImages call would return true without starting a run.
                    try {
                        compressorThreadLocal.closeCompressors(); // closing compressors
                        // Each generateCaptcha call that reaches its workers loads palette colors,
                        // and they are released once here for the whole run.
                        MapPalette.unloadPaletteColors();
                    } finally {
                        generationStateWrapper.setCancelled(false); // reset the current state
                        // Once this write is visible, a new generateImages call can start another
                        // provider thread.
                        this.generation = false;
                        this.providerThread = null;
                    }
                }
            });
            thread.setName("CaptchaGenerationProvider");
            // The worker pools use minimum priority too, so the whole generation yields to other
            // proxy threads.
            thread.setPriority(Thread.MIN_PRIORITY);
            // Stored before start so an onUnload that runs right after this call can still find
            // the thread and join it.
            this.providerThread = thread;
            thread.start();
            // False means a run was started; the caller does not wait for it to finish.
            return false;
        }
    }

    /**
     * Generate captcha with preCondition and generation task
     *
     * @param captchaGenerationPreCondition pre condition for generate, for example returns allow and reason
     * @param cachedCaptchaPackets          cached captcha packets contains old data, for reuse
     * @param captchaGenerationTaskFactory  factory for create special generation task
     * @param captchaCount                  count captcha for generation
     * @param hideMessages                  hide regen messages
     * @param force                         rebuild the whole collection
     * @param <T>                           captcha packet type
     */
    private <T extends ByteBufPacket> void generateCaptcha(CaptchaGenerationPreCondition captchaGenerationPreCondition,
                                                           CachedCaptchaPacketsImpl<T> cachedCaptchaPackets,
                                                           CaptchaGenerationTaskFactory<T> captchaGenerationTaskFactory,
                                                           int captchaCount, boolean hideMessages, boolean force) {
        // Used by the kinds that need no preload or cleanup: both pre and post tasks are null.
        generateCaptcha(captchaGenerationPreCondition, cachedCaptchaPackets, captchaGenerationTaskFactory, captchaCount, null, null, hideMessages, force);
    }

    /**
     * Generate captcha with preCondition and generation task
     *
     * @param captchaGenerationPreCondition pre condition for generate, for example returns allow and reason
     * @param cachedCaptchaPackets          cached captcha packets contains old data, for reuse
     * @param captchaGenerationTaskFactory  factory for create special generation task
     * @param captchaCount                  count captcha for generation
     * @param preTask                       task before generation start
     * @param postTask                      task after generation finish
     * @param hideMessages                  hide regen messages
     * @param force                         rebuild the whole collection
     * @param <T>                           captcha packet type
     */
    private <T extends ByteBufPacket> void generateCaptcha(CaptchaGenerationPreCondition captchaGenerationPreCondition,
                                                           CachedCaptchaPacketsImpl<T> cachedCaptchaPackets,
                                                           CaptchaGenerationTaskFactory<T> captchaGenerationTaskFactory,
                                                           int captchaCount, Runnable preTask, Runnable postTask, boolean hideMessages, boolean force) {
        // Checked before the cancellation check and before the holder array is touched, so a kind
        // that is not needed keeps its existing holders as they are.
        CaptchaGenerationConditionResult conditionResult = captchaGenerationPreCondition.checkCondition();
        if (!conditionResult.isAllow()) {
            // Logged as SEVERE only when the result carries a reason; a result without a reason
            // skips the kind silently.
            if (conditionResult.getReason() != null) {
                logger.log(Level.SEVERE, "Unable to start generating " + cachedCaptchaPackets.getName() + ": " + conditionResult.getReason());
            }
            return;
        }

        // stop if the generation was cancelled
        if (generationStateWrapper.isCancelled()) {
            // Cancellation is checked only here, between kinds; once workers start, this method
            // waits for its pool as usual.
            logger.log(Level.WARNING, "Generation for captcha " + cachedCaptchaPackets.getName() + " was cancelled.");
            return;
        }
        // get current captcha container
        CaptchaHolderImpl<T>[] currentCaptchaHolders = cachedCaptchaPackets.getCaptchas();
        // A zero or negative count becomes one, so the holder array is never empty; for example
        // IMAGES_COUNT 0 gives a single holder.
        if (captchaCount <= 0) { // at least one captcha
            captchaCount = 1;
        }
        // if captcha count not match old count, rebuild the whole collection
        if (currentCaptchaHolders.length != captchaCount || force) { // different size or force action
            nullCordX.sendDebugLogIfEnabled("The new number (" + captchaCount + ") of captcha is different from the old one (" + currentCaptchaHolders.length + ")! Rebuilding the collection for " + cachedCaptchaPackets.getName());
            cachedCaptchaPackets.clear(); // clear old captcha
            CaptchaHolderImpl<T>[] newCaptchaHolders = new CaptchaHolderImpl[captchaCount];
            for (int i = 0; i < captchaCount; i++) {
                // Each holder is built with its own array index.
                newCaptchaHolders[i] = new CaptchaHolderImpl<>(i);
            }
            cachedCaptchaPackets.setCaptchas(newCaptchaHolders);
            currentCaptchaHolders = newCaptchaHolders;
        }
        // find dirty captcha
        List<CaptchaHolderImpl<T>> dirtyHolders = findDirtyCaptcha(currentCaptchaHolders);
        // This count is the total for the progress lines and the base for the per-second rate.
        int captchaToGenerateCount = dirtyHolders.size();
        // Returning here also skips the preTask, the palette load, the pool and the postTask, so
        // the pick kind's grouped images are neither loaded nor unloaded.
        if (captchaToGenerateCount == 0) {
            if (!hideMessages) {
                logger.log(Level.INFO, "No dirty " + cachedCaptchaPackets.getName() + " found for regeneration!");
            }
            return;
        } else {
            if (!hideMessages) {
                logger.log(Level.INFO, "Found " + captchaToGenerateCount + " dirty " + cachedCaptchaPackets.getName() + " to regenerate!");
                // While the proxy is still starting, this generation runs alongside its loading,
                // and only the start and finish lines are printed.
                logger.log(Level.INFO, BungeeCord.getInstance().isEnabled()
                        ? "Async " + cachedCaptchaPackets.getName() + " generation started."
                        : "Async " + cachedCaptchaPackets.getName() + " generation will continue in parallel with NullCordX loading.");
            }
        }
        // run task before generation, for example loading all data for grouped images
        if (preTask != null) {
            // Runs synchronously on the provider thread, so the data it loads is ready before any
            // task is created.
            preTask.run();
        }
        MapPalette.loadPaletteColors(); // preload palette colors before the workers start
        // Read on every call, so a changed thread count applies to the next kind without a
        // restart.
        int threads = CaptchaSettings.IMP.CAPTCHA.THREADS_FOR_GENERATION;
        // A setting of zero or less means one worker per available processor.
        if (threads <= 0) {
            // For example, a setting of -1 on a machine with 8 available processors gives 8
            // workers.
            threads = Runtime.getRuntime().availableProcessors();
        }
        // A new pool is built for each kind and shut down afterwards; it has no uncaught exception
        // handler, and asyncMode is false.
        ForkJoinPool executor = new ForkJoinPool(threads, new CustomFJPThreadFactory("CaptchaGenerationWorker", Thread.MIN_PRIORITY), null, false);
        // create captcha generation tasks
        List<CaptchaGenerationTask<T>> tasks = new ArrayList<>();
        // Every task is created before any is queued, so the list that TasksUtils counts covers
        // all of them from the first status line.
        for (CaptchaHolderImpl<T> holder : dirtyHolders) {
            tasks.add(captchaGenerationTaskFactory.createCaptchaGenerationTask(executor, holder));
        }
        // execute all tasks
        for (CaptchaGenerationTask<T> task : tasks) {
            // Queued with execute so this thread does not block; it finds out about completion
            // only by polling the pool below.
            executor.execute(task);
        }
        long start = System.currentTimeMillis();
        long time = System.currentTimeMillis();
        long oldCaptchaCount = 0;
        // check for generate complete
        while (executor.getActiveThreadCount() != 0) {
            // A status line is computed once per second, timed from the previous status line.
            if (System.currentTimeMillis() - time >= 1000) { // 1s print generation status
                time = System.currentTimeMillis();
                long waitTasksCount = TasksUtils.findWaitTasksCount(tasks); // count tasks still waiting
                // For example, with 500 dirty holders and 120 tasks still waiting, currentCount is
                // 380; if the previous line showed 300, perSec is 80.
                long currentCount = captchaToGenerateCount - waitTasksCount;
                long perSec = currentCount - oldCaptchaCount;
                oldCaptchaCount = currentCount;
                // Only the per-second progress needs the proxy enabled; during startup these lines
                // are not printed at all.
                if (BungeeCord.getInstance().isEnabled() && !hideMessages) {
                    logger.log(Level.INFO, "Async " + cachedCaptchaPackets.getName() + " generation [" + (captchaToGenerateCount - waitTasksCount) + "/" + captchaToGenerateCount + "/+" + perSec + " cps]");
                }
            }
            try {
                // The 50 ms sleep limits the cost of polling and how late the end of the run is
                // noticed.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt leaves the method before the pool shutdown and the postTask below.
                logger.log(Level.WARNING, "Failed to generate " + cachedCaptchaPackets.getName(), e);
                return;
            }
        }
        try {
            // By now no worker is active; awaitTermination waits at most five seconds, and its
            // result is ignored.
            executor.shutdown(); // shutdown current executor, after graceful close
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt here is only logged, and the postTask below still runs.
            logger.log(Level.SEVERE, "Error during executor shutdown", e);
        }
        // callback for unload created data
        if (postTask != null) {
            // Reached only when work was generated and the wait was not interrupted; for the pick
            // kind it unloads the grouped images that its preTask loaded.
            postTask.run();
        }
        // call gc to free memory after generation
        if (CaptchaSettings.IMP.CAPTCHA.CALL_GC_AFTER_GENERATION) {
            // System.gc is only a request to the JVM, made once per kind that generated something.
            System.gc();
        }
        if (!hideMessages) {
            // The time starts after the tasks were queued, so it leaves out the preTask, the
            // palette load and task creation.
            logger.log(Level.INFO, cachedCaptchaPackets.getName() + " generated in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Schedule regeneration for captcha
     */
    private void scheduleRegen() {
        // The value is in minutes; zero or less turns off automatic regeneration.
        int captchaRegenTime = CaptchaSettings.IMP.CAPTCHA.AUTO_REGENERATE_TIME;
        if (captchaRegenTime > 0) {
            // The initial delay equals the period; because doTask only starts a thread and
            // returns, the delay is counted from when a run starts, not from when it ends.
            localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
                @Override
                public void doTask() {
                    ForkJoinPool executor = nullCordX.getLoadingExecutor();
                    // A tick is skipped when the loading executor is null; it is passed on only
                    // for the animation data preload.
                    if (executor != null) {
                        // With force false only dirty holders are rebuilt, and if a run is still
                        // active the call returns true and this tick does nothing.
                        generateImages(executor, CaptchaSettings.IMP.CAPTCHA.AUTO_REGENERATE_HIDE_MESSAGES, false);
                    }
                }
            }, captchaRegenTime, captchaRegenTime, TimeUnit.MINUTES);
        }
    }

    /**
     * Find dirty captcha from old cache for generate
     *
     * @param holders holders for find dirty captcha
     * @param <T>     captcha packet type
     * @return dirty captcha for regen
     */
    private static <T extends ByteBufPacket> List<CaptchaHolderImpl<T>> findDirtyCaptcha(CaptchaHolderImpl<T>[] holders) {
        List<CaptchaHolderImpl<T>> findDirtyHolders = new ArrayList<>();
        for (CaptchaHolderImpl<T> holder : holders) {
            // A holder is picked only if it is dirty and was last used more than
            // MAX_DIRTY_CAPTCHA_TIME milliseconds ago; for example, with a limit of 60000 a dirty
            // holder used 30 seconds ago is skipped now and checked again on a later run.
            if (holder.isDirty() && System.currentTimeMillis() - holder.getLastUsed() > CaptchaSettings.IMP.CAPTCHA.MAX_DIRTY_CAPTCHA_TIME) {
                findDirtyHolders.add(holder);
            }
        }
        // An empty list means nothing to regenerate, and generateCaptcha then returns before
        // creating a pool.
        return findDirtyHolders;
    }

    public LocalScheduler getLocalScheduler() {
        return localScheduler;
    }

    public AntiBotManagerImpl getAntiBotManager() {
        return antiBotManager;
    }

    public CheckingFactoriesImpl getCheckingFactories() {
        return checkingFactories;
    }

    public CaptchaDataSettings getCaptchaDataSettings() {
        return captchaDataSettings;
    }

    public CachedCaptchaManagerImpl getCachedCaptchaManager() {
        return cachedCaptchaManager;
    }

    public GenerationStateWrapper getGenerationStateWrapper() {
        return generationStateWrapper;
    }

    /**
     * Code that synchronizes on this object is serialized with the check and set of the generation
     * flag in generateImages.
     */
    public Object getLock() {
        return lock;
    }

    /**
     * True from the moment generateImages sets it until the provider thread's finally block clears
     * it.
     */
    public boolean isGeneration() {
        return generation;
    }

    /**
     * Null before the first run and after each run's finally block.
     */
    public Thread getProviderThread() {
        return providerThread;
    }
}
