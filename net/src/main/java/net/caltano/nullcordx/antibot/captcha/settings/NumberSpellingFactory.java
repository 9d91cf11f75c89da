/*
 * Builds the number-spelling captcha answer generator for one render layer. It reads the spelled
 * words for hundreds, tens, units and the 11–19 exceptions from the layer template and gathers
 * every distinct character they use. A fork-join pool then loads fonts for those characters into
 * one storage cell per frame row and column. Once the fonts are in, it precomputes the word list
 * for each number from 100 to 999 and passes both, with the template, to
 * NumberSpellingAnswerGenerator. Any exception along the way is logged and turns into a null
 * result.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.caltano.nullcordx.antibot.virtual.checks.answer.NumberSpellingAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.utils.CustomFJPThreadFactory;
import net.caltano.nullcordx.utils.TasksUtils;

public class NumberSpellingFactory implements AnswerGeneratorFactory {
    private final String name;
    private final Logger logger;
    private final CheckingFactoriesImpl checkingFactories;
    /**
     * Supplies the spelled words, font size, rotation count, outline and font choices, and is read
     * again on every create call.
     */
    private final NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE numberSpellingAnswerLayerTemplate;
    /**
     * Cache type and directory are used here only to be handed to each FontListDataTask.
     */
    private final FontCacheType fontCacheType;
    private final File cacheDirectory;

    public NumberSpellingFactory(String name, Logger logger, CheckingFactoriesImpl checkingFactories,
                                 NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE numberSpellingAnswerLayerTemplate, FontCacheType fontCacheType,
                                 File cacheDirectory) {
        this.name = name;
        this.logger = logger;
        this.checkingFactories = checkingFactories;
        this.numberSpellingAnswerLayerTemplate = numberSpellingAnswerLayerTemplate;
        this.fontCacheType = fontCacheType;
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Each call builds its own pool, font storage, character set and spelling table, so generators
     * made by separate calls share none of these.
     */
    @Override
    public AbstractCaptchaAnswerGenerator create() {
        try {
            // Without framed captchas the storage has a single cell, row 1 and column 1; with them
            // it spans the configured frame row and column ranges.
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
            // init font loader pool
            int threads = CaptchaSettings.IMP.CAPTCHA.THREADS_FOR_GENERATION;
            // A negative thread setting means one thread per available processor; other values go
            // to the pool unchanged.
            if (threads < 0) {
                threads = Runtime.getRuntime().availableProcessors();
            }
            ForkJoinPool executor = new ForkJoinPool(
                    threads,
                    new CustomFJPThreadFactory("FontLoaderAndResizer", 1),
                    null,
                    false);

            // A set, so a letter used by many words is kept once; its size is the character count
            // the log lines report.
            Set<Character> characterSet = new HashSet<>();
            NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE.HUNDREDS hundreds = numberSpellingAnswerLayerTemplate.HUNDREDS;
            NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE.TENTHS tenths = numberSpellingAnswerLayerTemplate.TENTHS;
            NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE.UNITS units = numberSpellingAnswerLayerTemplate.UNITS;
            NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE.EXCEPTIONS ex = numberSpellingAnswerLayerTemplate.EXCEPTIONS;
            // Index k holds the word for digit k+1, which is why the lookups below subtract one; a
            // zero digit never reaches these lists.
            List<String> hundredTranslate = Arrays.asList(
                    hundreds.ONE, hundreds.TWO, hundreds.THERE, hundreds.FOUR, hundreds.FIVE, hundreds.SIX, hundreds.SEVEN, hundreds.EIGHT, hundreds.NINE
            );
            List<String> tenTranslate = Arrays.asList(
                    tenths.ONE, tenths.TWO, tenths.THERE, tenths.FOUR, tenths.FIVE, tenths.SIX, tenths.SEVEN, tenths.EIGHT, tenths.NINE
            );
            List<String> oneTranslate = Arrays.asList(
                    units.ONE, units.TWO, units.THERE, units.FOUR, units.FIVE, units.SIX, units.SEVEN, units.EIGHT, units.NINE
            );
            // Exceptions are keyed by the two-digit remainder 11 to 19, and their words feed the
            // character set too.
            Int2ObjectMap<String> exceptions = createExceptionsMap(ex);
            for (String hundres : hundredTranslate) {
                for (char c : hundres.toCharArray()) {
                    characterSet.add(c);
                }
            }
            for (String ten : tenTranslate) {
                for (char c : ten.toCharArray()) {
                    characterSet.add(c);
                }
            }
            for (String one : oneTranslate) {
                for (char c : one.toCharArray()) {
                    characterSet.add(c);
                }
            }
            for (String exc : exceptions.values()) {
                for (char c : exc.toCharArray()) {
                    characterSet.add(c);
                }
            }
            logger.log(Level.INFO, "Loading " + characterSet.size() + " characters for number spelling type fonts for render layer '" + name + "'...");
            long start = System.currentTimeMillis();
            // get fonts and other resources
            List<PerRaCStorage<FontListData>.StorageComputeTask> tasks =
                    fontListDataPerRaCStorage.createTasks(minRows, maxRows, minColumns, maxColumns, (row, column) ->
                            executor.invoke(new FontListDataTask(
                                    numberSpellingAnswerLayerTemplate.FONT_SIZE * row, 128 * column,
                                    numberSpellingAnswerLayerTemplate.ROTATE_COUNT,
                                    numberSpellingAnswerLayerTemplate.OUTLINE,
                                    numberSpellingAnswerLayerTemplate.DEFAULT_FONT_SANS_SERIF,
                                    numberSpellingAnswerLayerTemplate.DEFAULT_FONT_SERIF,
                                    numberSpellingAnswerLayerTemplate.DEFAULT_FONT_MONOSPACED,
                                    numberSpellingAnswerLayerTemplate.DEFAULT_FONT_DIALOG,
                                    numberSpellingAnswerLayerTemplate.DEFAULT_FONT_DIALOG_INPUT,
                                    characterSet,
                                    numberSpellingAnswerLayerTemplate.CUSTOM_FONTS,
                                    fontCacheType,
                                    cacheDirectory,
                                    logger
                            )));
            // Each task built above computes its cell by invoking a FontListDataTask on the same
            // pool, with FONT_SIZE multiplied by the row and 128 multiplied by the column: row 2,
            // column 3 gives twice FONT_SIZE and 384. The progress callback logs the counts it is
            // given.
            TasksUtils.executeSimpleTasks(
                    executor,
                    logger,
                    tasks,
                    (logger, dataToGenerate, perSec) ->
                            logger.log(Level.INFO, "Async number-spelling font loader and resizer for '"
                                    + name + "' [" + dataToGenerate + "/+" + perSec + " cps]")
            );
            // assign all tasks (for convenient use in further)
            fontListDataPerRaCStorage.loadFutureTasks(tasks);
            // The timing spans task creation, execution and storing; the font count in the message
            // is read from the first cell only.
            long end = System.currentTimeMillis();
            logger.log(Level.INFO, "Loaded " + characterSet.size() + " characters for number spelling type fonts for render layer '"
                    + name + "' with amount of "
                    + fontListDataPerRaCStorage.getAllData().get(0).getLoadedFontsCount()
                    + " fonts in " + (end - start) + "ms");
            Int2ObjectMap<List<String>> readySpellings = new Int2ObjectOpenHashMap<>();
            // Only three-digit numbers are built, so the leading digit is 1 to 9 and always
            // indexes the hundreds list.
            for (int i = 100; i <= 999; i++) {
                String chars = "" + i;
                List<String> spells = new ArrayList<>();
                int hundred = Integer.parseInt(String.valueOf(chars.charAt(0)));
                String stringHundred = hundredTranslate.get(hundred - 1);
                spells.add(stringHundred);
                // The last two digits as a number, e.g. 215 gives 15 and 305 gives 5. Values 11 to
                // 19 take the single exception word in place of separate tens and units words.
                int exceptionValue = Integer.parseInt(chars.substring(1));
                if (exceptionValue >= 11 && exceptionValue <= 19) {
                    spells.add(exceptions.get(exceptionValue));
                } else {
                    int ten = Integer.parseInt(String.valueOf(chars.charAt(1)));
                    // Zero digits add no word. 310 yields the hundreds word for 3 and the tens
                    // word for 1. 305 yields the hundreds word and the units word for 5. 100
                    // yields only the hundreds word.
                    if (ten > 0) {
                        String valueTen = tenTranslate.get(ten - 1);
                        spells.add(valueTen);
                    }
                    int one = Integer.parseInt(String.valueOf(chars.charAt(2)));
                    if (one > 0) {
                        String valueOne = oneTranslate.get(one - 1);
                        spells.add(valueOne);
                    }
                }
                readySpellings.put(i, spells);
            }
            return new NumberSpellingAnswerGenerator(fontListDataPerRaCStorage, readySpellings, numberSpellingAnswerLayerTemplate);
        } catch (Exception e) {
            // Exceptions from font loading or spelling end here too; callers get null and must
            // handle it.
            logger.log(Level.SEVERE, "Failed to create number spelling answer for render layer '" + name + "'", e);
            return null;
        }
    }

    /**
     * Maps 11 to 19 to the template's exception words; create looks these up by the last two
     * digits of a number.
     */
    private static Int2ObjectMap<String> createExceptionsMap(NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE.EXCEPTIONS ex) {
        Int2ObjectMap<String> exceptions = new Int2ObjectOpenHashMap<>();
        exceptions.put(11, ex.ELEVEN);
        exceptions.put(12, ex.TWELVE);
        exceptions.put(13, ex.THIRTEEN);
        exceptions.put(14, ex.FOURTEEN);
        exceptions.put(15, ex.FIFTEEN);
        exceptions.put(16, ex.SIXTEEN);
        exceptions.put(17, ex.SEVENTEEN);
        exceptions.put(18, ex.EIGHTEEN);
        exceptions.put(19, ex.NINETEEN);
        return exceptions;
    }
}
