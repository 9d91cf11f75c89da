/*
 * Builds a code captcha answer generator. It renders fonts for the configured character set at
 * every allowed frame grid size and wraps them in a CodeAnswerGenerator. The steps are the same as
 * in the arithmetic factory, minus the operators: work out the frame bounds, make a fresh
 * ForkJoinPool, run one font task per row and column count, then store the results. Any exception
 * is logged and gives null instead of a generator.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.tasks.font.FontListDataTask;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.antibot.virtual.checks.answer.CodeAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.utils.CustomFJPThreadFactory;
import net.caltano.nullcordx.utils.TasksUtils;

public class CodeAnswerFactory implements AnswerGeneratorFactory {
    private final String name;
    private final Logger logger;
    private final CheckingFactoriesImpl checkingFactories;
    private final CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE codeAnswerLayerTemplate;
    private final FontCacheType fontCacheType;
    private final File cacheDirectory;

    @Override
    public AbstractCaptchaAnswerGenerator create() {
        try {
            // The grid is 1 by 1 unless framed captchas are used, in which case the factory's min
            // and max frame rows and columns bound the prepared sizes.
            int minRows = 1;
            int maxRows = 1;
            int minColumns = 1;
            int maxColumns = 1;
            if (checkingFactories.isFramedCaptchaUsed()) {
                minRows = checkingFactories.getMinFrameRow();
                maxRows = checkingFactories.getMaxFrameRow();
                minColumns = checkingFactories.getMinFrameColumn();
                maxColumns = checkingFactories.getMaxFrameColumn();
            }
            PerRaCStorage<FontListData> fontListDataPerRaCStorage = new PerRaCStorage<>(FontListData.class, minRows, maxRows, minColumns, maxColumns);
            //create a new loader executor
            int threads = CaptchaSettings.IMP.CAPTCHA.THREADS_FOR_GENERATION;
            // Negative means one thread per available processor. Zero reaches ForkJoinPool, whose
            // constructor throws IllegalArgumentException for it, so create returns null.
            if (threads < 0) {
                threads = Runtime.getRuntime().availableProcessors();
            }
            ForkJoinPool executor = new ForkJoinPool(threads, new CustomFJPThreadFactory("FontLoaderAndResizer", 1), null, false);
            //load values
            Set<Character> characterSet = new HashSet<>();
            // The set drops repeats, so a CHAR_SET of "AAB" loads two characters; an empty
            // CHAR_SET loads none.
            for (char c : codeAnswerLayerTemplate.CHAR_SET.toCharArray()) {
                characterSet.add(c);
            }
            //load the font
            logger.log(Level.INFO, "Loading " + characterSet.size() + " characters for code type fonts for render layer '" + name + "'...");
            long start = System.currentTimeMillis();
            // Each row and column count gets a FontListDataTask with font size FONT_SIZE times the
            // rows and 128 times the columns. Each task runs to completion through
            // executor.invoke.
            List<PerRaCStorage<FontListData>.StorageComputeTask> tasks = fontListDataPerRaCStorage.createTasks(minRows, maxRows, minColumns, maxColumns, (row, column) -> {
                return executor.invoke(new FontListDataTask(codeAnswerLayerTemplate.FONT_SIZE * row, 128 * column, codeAnswerLayerTemplate.ROTATE_COUNT, codeAnswerLayerTemplate.OUTLINE,
                        codeAnswerLayerTemplate.DEFAULT_FONT_SANS_SERIF, codeAnswerLayerTemplate.DEFAULT_FONT_SERIF, codeAnswerLayerTemplate.DEFAULT_FONT_MONOSPACED,
                        codeAnswerLayerTemplate.DEFAULT_FONT_DIALOG, codeAnswerLayerTemplate.DEFAULT_FONT_DIALOG_INPUT, characterSet,
                        codeAnswerLayerTemplate.CUSTOM_FONTS, fontCacheType, cacheDirectory, logger));
            });
            TasksUtils.executeSimpleTasks(executor, logger, tasks,
                    (logger, dataToGenerate, perSec) -> logger.log(Level.INFO, "Async code font loader and resizer for '" + name + "' [" + dataToGenerate + "/+" + perSec + " cps]"));
            // Must follow executeSimpleTasks, since it loads the results those tasks produced.
            fontListDataPerRaCStorage.loadFutureTasks(tasks);
            long end = System.currentTimeMillis();
            // Reports the font count of the first stored entry and the elapsed milliseconds.
            logger.log(Level.INFO, "Loaded " + characterSet.size() + " characters for code type fonts for render layer '" + name + "' with amount of " + fontListDataPerRaCStorage.getAllData().get(0).getLoadedFontsCount() + " fonts in " + (end - start) + "ms");
            return new CodeAnswerGenerator(fontListDataPerRaCStorage, codeAnswerLayerTemplate);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to create code answer for render layer '" + name + "'", e);
            return null;
        }
    }

    public CodeAnswerFactory(String name, Logger logger, CheckingFactoriesImpl checkingFactories, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE codeAnswerLayerTemplate, FontCacheType fontCacheType, File cacheDirectory) {
        this.name = name;
        this.logger = logger;
        this.checkingFactories = checkingFactories;
        this.codeAnswerLayerTemplate = codeAnswerLayerTemplate;
        this.fontCacheType = fontCacheType;
        this.cacheDirectory = cacheDirectory;
    }


}
