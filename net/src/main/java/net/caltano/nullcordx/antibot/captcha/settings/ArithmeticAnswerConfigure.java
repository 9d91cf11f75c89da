/*
 * Registers an arithmetic captcha answer generator, but only when the arithmetic generator, the
 * code answer layer and captcha generation are all enabled in settings. It first writes the
 * configured operator symbols into the ArithmeticOperationType constants. It then collects every
 * character an arithmetic prompt can show into the caller's characterSet, and only after that
 * loads per-size font data built against that set, so characters added later would not be covered.
 * The font storage and the enabled operations go into a new ArithmeticAnswerGenerator appended to
 * `to`, and any exception is printed instead, leaving `to` without it.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.tasks.font.FontListDataTask;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.antibot.virtual.checks.answer.ArithmeticAnswerGenerator;
import net.caltano.nullcordx.antibot.virtual.checks.answer.ArithmeticOperationType;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;

public final class ArithmeticAnswerConfigure {
    public static void configure(final NullCordXImpl nullCordX, final ForkJoinPool executor,
                                 final List<AbstractCaptchaAnswerGenerator> to, final Set<Character> characterSet, final Random random) {
        try {
            if (CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ENABLED && CaptchaSettings.isCodeAnswerLayerUsed() && AntibotSettings.isNeedGenerateCaptcha()) {
                // The symbols are set on all four enum constants, including disabled ones, so this
                // changes enum state shared by every reader of ArithmeticOperationType.
                ArithmeticOperationType.ADDITION.setSymbols(CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ADDITION_CHARS);
                ArithmeticOperationType.SUBSTRACTION.setSymbols(CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.SUBSTRACTION_CHARS);
                ArithmeticOperationType.MULTIPLICATION.setSymbols(CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.MULTIPLICATION_CHARS);
                ArithmeticOperationType.DIVISION.setSymbols(CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.DIVISION_CHARS);

                // Operations keep the order addition, subtraction, multiplication, division; with
                // all four flags off the list stays empty and is still passed to the generator.
                final List<ArithmeticOperationType> operationTypes = new ArrayList<>();
                if (CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ENABLED_ADDITION)
                    operationTypes.add(ArithmeticOperationType.ADDITION);
                if (CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ENABLED_SUBSTRACTION)
                    operationTypes.add(ArithmeticOperationType.SUBSTRACTION);
                if (CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ENABLED_MULTIPLICATION)
                    operationTypes.add(ArithmeticOperationType.MULTIPLICATION);
                if (CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ENABLED_DIVISION)
                    operationTypes.add(ArithmeticOperationType.DIVISION);

                // Only enabled operations contribute their symbols to the character set.
                for (ArithmeticOperationType type : operationTypes)
                    for (char c : type.getSymbols().toCharArray())
                        characterSet.add(c);
                // Adds the digits of every number from 0 to MAX_ARITHMETIC_NUMBER inclusive; with
                // a maximum of 12 this adds '0' through '9', then '1' and '2' again, which the set
                // ignores as duplicates, while a negative maximum adds nothing.
                for (int i = 0; i <= CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.MAX_ARITHMETIC_NUMBER; i++)
                    for (char c : ("" + i).toCharArray())
                        characterSet.add(c);

                // Strips the three placeholders so only the template's fixed text remains; for a
                // template "%first% %operator% %second% = ?" the characters ' ', '=' and '?' are
                // added.
                String tmpExample = CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ARITHMETIC_EXAMPLE;
                tmpExample = tmpExample.replace("%first%", "")
                        .replace("%second%", "")
                        .replace("%operator%", "");
                for (char c : tmpExample.toCharArray())
                    characterSet.add(c);

                // Without framed captcha the storage covers a single 1×1 size; with it the row and
                // column ranges come from the FRAMED settings.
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

                final PerRaCStorage<FontListData> fontListDataForArithmeticCaptcha =
                        new PerRaCStorage<>(FontListData.class, minRows, maxRows, minColumns, maxColumns);
                // For each row and column the lambda runs a FontListDataTask on the pool and waits
                // for it through invoke; the first size argument is FONT_SIZE times the row and
                // the second is 128 times the column, so FONT_SIZE 40 at row 2, column 3 gives 80
                // and 384, and the task receives the character set exactly as built above.
                fontListDataForArithmeticCaptcha.load(executor, (row, column) ->
                        executor.invoke(new FontListDataTask(
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.FONT_SIZE * row,
                                128 * column,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.ROTATE_COUNT,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.OUTLINE,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.USE_FONT_SANS_SERIF,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.USE_FONT_SERIF,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.USE_FONT_MONOSPACED,
                                characterSet,
                                CaptchaSettings.IMP.CAPTCHA.ANSWER_GENERATORS.ARITHMETIC.CUSTOM_FONTS,
                                random))
                );

                // Reports the font count of the first stored entry only.
                nullCordX.sendDebugLogIfEnabled("Using " + fontListDataForArithmeticCaptcha.getAllData().get(0).getLoadedFontsCount() + " fonts for arithmetic type captcha");

                to.add(new ArithmeticAnswerGenerator(fontListDataForArithmeticCaptcha, operationTypes));
            }
        } catch (Exception e) {
            // Failures are only printed and configure returns normally, so the caller continues
            // without an arithmetic generator.
            e.printStackTrace();
        }
    }
}
