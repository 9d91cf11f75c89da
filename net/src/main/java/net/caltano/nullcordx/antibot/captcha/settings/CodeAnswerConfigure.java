/*
 * Registers a plain code captcha generator when the code generator, the code answer layer and
 * captcha generation are all enabled. Characters of the configured CHAR_SET go into the caller's
 * characterSet before font data is loaded, because each FontListDataTask is handed that set. The
 * loaded per-size storage then backs a new CodeAnswerGenerator added to `to`, and any exception is
 * printed and leaves no generator added.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.tasks.font.FontListDataTask;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.antibot.virtual.checks.answer.CodeAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;

public final class CodeAnswerConfigure {
    public static void configure(final NullCordXImpl nullCordX, final ForkJoinPool executor,
                                 final List<AbstractCaptchaAnswerGenerator> to, final Set<Character> characterSet, final Random random) {
        try {
            if (CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.ENABLED && CaptchaSettings.isCodeAnswerLayerUsed() && AntibotSettings.isNeedGenerateCaptcha()) {
                // Every character of CHAR_SET is added and repeats collapse in the set; a null
                // CHAR_SET would throw and end in the catch below.
                for (char c : CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.CHAR_SET.toCharArray())
                    characterSet.add(c);

                // One 1×1 size unless framed captcha is used, in which case the FRAMED row and
                // column bounds apply.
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

                final PerRaCStorage<FontListData> fontListDataForCodeCaptcha =
                        new PerRaCStorage<>(FontListData.class, minRows, maxRows, minColumns, maxColumns);
                // Each (row, column) pair gets a task run synchronously on the pool with FONT_SIZE
                // × row and 128 × column as its first two arguments, so row 1, column 2 with
                // FONT_SIZE 50 gives 50 and 256.
                fontListDataForCodeCaptcha.load(executor, (row, column) ->
                        executor.invoke(new FontListDataTask(
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.FONT_SIZE * row,
                                128 * column,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.ROTATE_COUNT,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.OUTLINE,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.USE_FONT_SANS_SERIF,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.USE_FONT_SERIF,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.USE_FONT_MONOSPACED,
                                characterSet,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.CODE.CUSTOM_FONTS,
                                random))
                );

                nullCordX.sendDebugLogIfEnabled("Using " + fontListDataForCodeCaptcha.getAllData().get(0).getLoadedFontsCount() + " fonts for code type captcha");

                to.add(new CodeAnswerGenerator(fontListDataForCodeCaptcha));
            }
        } catch (Exception e) {
            // Printed only, so the caller goes on without the code generator.
            e.printStackTrace();
        }
    }
}
