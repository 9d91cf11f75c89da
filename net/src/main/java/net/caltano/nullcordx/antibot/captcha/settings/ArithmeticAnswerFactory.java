/*
 * Builds an arithmetic captcha answer generator. It collects every character the puzzles can show
 * and renders fonts for those characters at each allowed frame grid size. It then wraps the fonts
 * together with the enabled operators. Font loading runs on a fresh ForkJoinPool, one task per row
 * and column count, with progress logging. Any exception is logged and turns the result into null,
 * so callers must handle a null generator.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import java.io.File;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.tasks.font.FontListDataTask;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.antibot.virtual.checks.answer.ArithmeticAnswerGenerator;
import net.caltano.nullcordx.antibot.virtual.checks.answer.ArithmeticOperationType;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.utils.CustomFJPThreadFactory;
import net.caltano.nullcordx.utils.TasksUtils;

public class ArithmeticAnswerFactory implements AnswerGeneratorFactory {
    private final String name;
    private final Logger logger;
    private final CheckingFactoriesImpl checkingFactories;
    private final CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE arithmeticAnswerLayerTemplate;
    private final FontCacheType fontCacheType;
    private final File cacheDirectory;

    @Override
    public AbstractCaptchaAnswerGenerator create() {
        try {
            // Without framed captchas only the 1 by 1 grid is prepared. Otherwise every row and
            // column count between the factory's bounds gets its own font data.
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
            // A negative setting means one thread per available processor. Zero is passed through,
            // and ForkJoinPool rejects a parallelism below 1 with IllegalArgumentException, which
            // the catch turns into null.
            if (threads < 0) {
                threads = Runtime.getRuntime().availableProcessors();
            }
            ForkJoinPool executor = new ForkJoinPool(threads, new CustomFJPThreadFactory("FontLoaderAndResizer", 1), null, false);
            // Only enabled operations get an entry, kept in enum order. Their characters are both
            // rendered here and handed to the generator.
            Map<ArithmeticOperationType, char[]> charactersByOperationType = new EnumMap<>(ArithmeticOperationType.class);
            if (arithmeticAnswerLayerTemplate.ENABLED_ADDITION) {
                charactersByOperationType.put(ArithmeticOperationType.ADDITION, arithmeticAnswerLayerTemplate.ADDITION_CHARS.toCharArray());
            }
            if (arithmeticAnswerLayerTemplate.ENABLED_SUBSTRACTION) {
                charactersByOperationType.put(ArithmeticOperationType.SUBSTRACTION, arithmeticAnswerLayerTemplate.SUBSTRACTION_CHARS.toCharArray());
            }
            if (arithmeticAnswerLayerTemplate.ENABLED_MULTIPLICATION) {
                charactersByOperationType.put(ArithmeticOperationType.MULTIPLICATION, arithmeticAnswerLayerTemplate.MULTIPLICATION_CHARS.toCharArray());
            }
            if (arithmeticAnswerLayerTemplate.ENABLED_DIVISION) {
                charactersByOperationType.put(ArithmeticOperationType.DIVISION, arithmeticAnswerLayerTemplate.DIVISION_CHARS.toCharArray());
            }
            Set<Character> characterSet = new HashSet<>();
            //load operator characters
            for (char[] characters : charactersByOperationType.values()) {
                for (char c : characters) {
                    characterSet.add(c);
                }
            }
            //add the digits of every possible number
            for (int i = 0; i <= arithmeticAnswerLayerTemplate.MAX_ARITHMETIC_NUMBER; i++) {
                for (char c : ("" + i).toCharArray()) {
                    characterSet.add(c);
                }
            }
            //append special characters if needed
            for (String tmpExample : arithmeticAnswerLayerTemplate.ARITHMETIC_EXAMPLES) {
                //strip the number and operator placeholders
                tmpExample = tmpExample.replace("%first%", "").replace("%second%", "").replace("%operator%", "");
                for (char c : tmpExample.toCharArray()) {
                    characterSet.add(c);
                }
            }
            //load the fonts
            logger.log(Level.INFO, "Loading " + characterSet.size() + " characters for arithmetic type fonts for render layer '" + name + "'...");
            long start = System.currentTimeMillis();
            // For each row and column count, a FontListDataTask is built with FONT_SIZE times the
            // row count and 128 times the column count. Each task is invoked on the pool, and
            // invoke blocks until that task finishes.
            List<PerRaCStorage<FontListData>.StorageComputeTask> tasks = fontListDataPerRaCStorage.createTasks(minRows, maxRows, minColumns, maxColumns, (row, column) -> {
                return executor.invoke(new FontListDataTask(arithmeticAnswerLayerTemplate.FONT_SIZE * row, 128 * column, arithmeticAnswerLayerTemplate.ROTATE_COUNT, arithmeticAnswerLayerTemplate.OUTLINE,
                        arithmeticAnswerLayerTemplate.DEFAULT_FONT_SANS_SERIF, arithmeticAnswerLayerTemplate.DEFAULT_FONT_SERIF, arithmeticAnswerLayerTemplate.DEFAULT_FONT_MONOSPACED,
                        arithmeticAnswerLayerTemplate.DEFAULT_FONT_DIALOG, arithmeticAnswerLayerTemplate.DEFAULT_FONT_DIALOG_INPUT, characterSet,
                        arithmeticAnswerLayerTemplate.CUSTOM_FONTS, fontCacheType, cacheDirectory, logger));
            });
            // Runs all tasks with a logger for progress and rate. loadFutureTasks then stores
            // their results, so it must come after this call.
            TasksUtils.executeSimpleTasks(executor, logger, tasks,
                    (logger, dataToGenerate, perSec) -> logger.log(Level.INFO, "Async arithmetic font loader and resizer for '" + name + "' [" + dataToGenerate + "/+" + perSec + " cps]"));
            fontListDataPerRaCStorage.loadFutureTasks(tasks);
            long end = System.currentTimeMillis();
            // The logged font count is taken from the first stored entry.
            logger.log(Level.INFO, "Loaded " + characterSet.size() + " characters for arithmetic type fonts for render layer '" + name + "' with amount of " + fontListDataPerRaCStorage.getAllData().get(0).getLoadedFontsCount() + " fonts in " + (end - start) + "ms");
            // The generator receives the same operator map whose characters were added to the
            // rendered set.
            return new ArithmeticAnswerGenerator(fontListDataPerRaCStorage, charactersByOperationType, arithmeticAnswerLayerTemplate);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to create arithmetic answer for render layer '" + name + "'", e);
            return null;
        }
    }

    public ArithmeticAnswerFactory(String name, Logger logger, CheckingFactoriesImpl checkingFactories, CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE arithmeticAnswerLayerTemplate, FontCacheType fontCacheType, File cacheDirectory) {
        this.name = name;
        this.logger = logger;
        this.checkingFactories = checkingFactories;
        this.arithmeticAnswerLayerTemplate = arithmeticAnswerLayerTemplate;
        this.fontCacheType = fontCacheType;
        this.cacheDirectory = cacheDirectory;
    }
}
