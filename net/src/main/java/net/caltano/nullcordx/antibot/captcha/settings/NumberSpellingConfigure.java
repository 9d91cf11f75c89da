/*
 * Registers a captcha whose prompt spells a three-digit number in words, using configurable word
 * tables for hundreds, tens, units and the numbers 11 to 19. It runs only when its generator, the
 * code answer layer and captcha generation are all enabled. The characters of every word are added
 * to the caller's characterSet before fonts are loaded against that set. It then builds a table
 * mapping each number from 100 to 999 to its ordered word parts and hands it, with the font
 * storage, to a new NumberSpellingAnswerGenerator appended to `to`; any exception is printed and
 * skips the generator.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.tasks.font.FontListDataTask;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.antibot.virtual.checks.answer.NumberSpellingAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public final class NumberSpellingConfigure {
    public static void configure(final NullCordXImpl nullCordX, final ForkJoinPool executor,
                                 final List<AbstractCaptchaAnswerGenerator> to, final Set<Character> characterSet, final Random random) {
        try {
            if (CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.ENABLED && CaptchaSettings.isCodeAnswerLayerUsed() && AntibotSettings.isNeedGenerateCaptcha()) {
                final CaptchaSettings.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.HUNDREDS hundreds = CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.HUNDREDS;
                final CaptchaSettings.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.TENTHS tenths = CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.TENTHS;
                final CaptchaSettings.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.UNITS units = CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.UNITS;
                final CaptchaSettings.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.EXCEPTIONS exceptions = CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.EXCEPTIONS;

                // Each list holds nine words for the digits 1 to 9 in order, so a digit d is
                // looked up at index d − 1; zero has no entry and is handled by skipping it below.
                final List<String> hundredTranslate = Arrays.asList(hundreds.ONE, hundreds.TWO, hundreds.THERE, hundreds.FOUR, hundreds.FIVE, hundreds.SIX, hundreds.SEVEN, hundreds.EIGHT, hundreds.NINE);
                final List<String> tenTranslate = Arrays.asList(tenths.ONE, tenths.TWO, tenths.THERE, tenths.FOUR, tenths.FIVE, tenths.SIX, tenths.SEVEN, tenths.EIGHT, tenths.NINE);
                final List<String> oneTranslate = Arrays.asList(units.ONE, units.TWO, units.THERE, units.FOUR, units.FIVE, units.SIX, units.SEVEN, units.EIGHT, units.NINE);
                // Numbers 11 to 19 are spelled by one word each instead of a tens word plus a unit
                // word.
                final Int2ObjectMap<String> allExceptionTranslate = new Int2ObjectOpenHashMap<>();

                allExceptionTranslate.put(11, exceptions.ELEVEN);
                allExceptionTranslate.put(12, exceptions.TWELVE);
                allExceptionTranslate.put(13, exceptions.THIRTEEN);
                allExceptionTranslate.put(14, exceptions.FOURTEEN);
                allExceptionTranslate.put(15, exceptions.FIFTEEN);
                allExceptionTranslate.put(16, exceptions.SIXTEEN);
                allExceptionTranslate.put(17, exceptions.SEVENTEEN);
                allExceptionTranslate.put(18, exceptions.EIGHTEEN);
                allExceptionTranslate.put(19, exceptions.NINETEEN);

                // Words from all four tables go into the character set whether or not a given
                // number uses them, so the fonts cover every possible prompt; a null word would
                // throw and end in the catch.
                for (String hundres : hundredTranslate)
                    for (char c : hundres.toCharArray())
                        characterSet.add(c);

                for (String ten : tenTranslate)
                    for (char c : ten.toCharArray())
                        characterSet.add(c);

                for (String one : oneTranslate)
                    for (char c : one.toCharArray())
                        characterSet.add(c);

                for (String exc : allExceptionTranslate.values())
                    for (char c : exc.toCharArray())
                        characterSet.add(c);

                // Single 1×1 size unless framed captcha is used, in which case the FRAMED bounds
                // apply.
                int minRows = 1;
                int maxRows = 1;
                int minColumns = 1;
                int maxColumns = 1;
                if (AntibotSettings.isFramedCaptchaUsed()) {
                    minRows = CaptchaSettings.IMP.CAPTCHA.FRAMED.MIN_ROWS;
                    maxRows = CaptchaSettings.IMP.CAPTCHA.FRAMED.MAX_ROWS;
                    minColumns = CaptchaSettings.IMP.CAPTCHA.FRAMED.MIN_COLUMNS;
                    maxColumns = CaptchaSettings.IMP.CAPTCHA.FRAMED.MAX_COLUMNS;
                }

                final PerRaCStorage<FontListData> fontListDataForNumberSpellingCaptcha =
                        new PerRaCStorage<>(FontListData.class, minRows, maxRows, minColumns, maxColumns);
                // Loads fonts per (row, column) with FONT_SIZE × row and 128 × column as the first
                // two task arguments; this must follow the loops above because each task receives
                // characterSet.
                fontListDataForNumberSpellingCaptcha.load(executor, (row, column) ->
                        executor.invoke(new FontListDataTask(
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.FONT_SIZE * row,
                                128 * column,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.ROTATE_COUNT,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.OUTLINE,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.USE_FONT_SANS_SERIF,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.USE_FONT_SERIF,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.USE_FONT_MONOSPACED,
                                characterSet,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.NUMBER_SPELLING.CUSTOM_FONTS,
                                random))
                );

                nullCordX.sendDebugLogIfEnabled("Using " + fontListDataForNumberSpellingCaptcha.getAllData().get(0).getLoadedFontsCount() + " fonts for number spelling type captcha");

                // Built after font loading because it uses only the word tables; it ends with 900
                // entries, keyed 100 through 999.
                final Int2ObjectMap<List<String>> readySpellings = new Int2ObjectOpenHashMap<>();
                for (int i = 100; i <= 999; i++) {
                    final String chars = "" + i;
                    final List<String> spells = new ArrayList<>();
                    // i never drops below 100, so the first digit is 1 to 9 and hundred − 1 is
                    // always a valid index from 0 to 8.
                    final int hundred = Integer.parseInt(String.valueOf(chars.charAt(0)));

                    final String stringHundred = hundredTranslate.get(hundred - 1);
                    spells.add(stringHundred);

                    // The last two digits pick the path: for 315 this is 15, giving the parts
                    // [hundreds.THERE, exceptions.FIFTEEN].
                    final int exceptionValue = Integer.parseInt(chars.substring(1));
                    if (exceptionValue >= 11 && exceptionValue <= 19) {
                        spells.add(allExceptionTranslate.get(exceptionValue));
                    } else {
                        // Zero digits add no word: 207 gives [hundreds.TWO, units.SEVEN], 410
                        // gives [hundreds.FOUR, tenths.ONE], and 300 gives just [hundreds.THERE].
                        final int ten = Integer.parseInt(String.valueOf(chars.charAt(1)));
                        if (ten > 0) {
                            final String valueTen = tenTranslate.get(ten - 1);
                            spells.add(valueTen);
                        }

                        final int one = Integer.parseInt(String.valueOf(chars.charAt(2)));
                        if (one > 0) {
                            final String valueOne = oneTranslate.get(one - 1);
                            spells.add(valueOne);
                        }
                    }
                    readySpellings.put(i, spells);
                }

                to.add(new NumberSpellingAnswerGenerator(fontListDataForNumberSpellingCaptcha, readySpellings));
            }
        } catch (Exception e) {
            // Printed only; the caller proceeds without this generator.
            e.printStackTrace();
        }
    }
}
