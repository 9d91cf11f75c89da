package net.caltano.nullcordx.antibot.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerAnswer;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;
import net.caltano.nullcordx.antibot.captcha.settings.ArithmeticAnswerFactory;
import net.caltano.nullcordx.antibot.captcha.settings.FontCacheType;
import net.caltano.nullcordx.antibot.captcha.settings.NumberSpellingFactory;
import net.caltano.nullcordx.antibot.captcha.tasks.font.FontListDataTask;
import net.caltano.nullcordx.antibot.virtual.checks.answer.CodeAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE;
import net.caltano.nullcordx.config.CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE;
import net.caltano.nullcordx.config.CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnswerDrawingTest {

    private static final Logger LOGGER = Logger.getLogger("AnswerDrawingTest");

    @TempDir
    Path dir;

    @Test
    void codeAnswerIsDrawnWithTheRenderedFontsAndTheFontsAreCached() throws Exception {
        CODE_ANSWER_LAYER_TEMPLATE template = new CODE_ANSWER_LAYER_TEMPLATE();
        Set<Character> characters = new HashSet<>();
        for (char c : template.CHAR_SET.toCharArray()) {
            characters.add(c);
        }
        File cache = dir.toFile();
        FontListData fonts = loadFonts(template, characters, cache);
        assertTrue(new File(cache, fonts.getFileName()).exists());
        PerRaCStorage<FontListData> storage = new PerRaCStorage<>(FontListData.class, 1, 1, 1, 1);
        storage.setData(1, 1, fonts);

        String answer = draw(new RenderLayerAnswer("code", () -> new CodeAnswerGenerator(storage, template)), 1);
        assertTrue(answer.length() >= template.MIN_LENGTH && answer.length() <= template.MAX_LENGTH, answer);
        assertTrue(answer.chars().allMatch(c -> template.CHAR_SET.indexOf(c) >= 0), answer);

        // The next load reads the cached file: here one holding the first font only.
        FontCacheType.BINZ.saveFontToCache(new FontListData(fonts.getFileName(), fonts.getRenderedFonts().subList(0, 1)),
                new File(cache, fonts.getFileName()));
        assertEquals(1, loadFonts(template, characters, cache).getLoadedFontsCount());
    }

    @Test
    void arithmeticAndNumberSpellingAnswersAreWhatTheirSettingsAllowAndAreDrawn() {
        CheckingFactoriesImpl noFramedCaptcha = new CheckingFactoriesImpl(null, null, null, null);
        ARITHMETIC_ANSWER_LAYER_TEMPLATE arithmetic = new ARITHMETIC_ANSWER_LAYER_TEMPLATE();
        arithmetic.ENABLED_ADDITION = false;
        arithmetic.ENABLED_SUBSTRACTION = false;
        arithmetic.ENABLED_MULTIPLICATION = true;
        arithmetic.MAX_ARITHMETIC_NUMBER = 20;
        RenderLayerAnswer product = new RenderLayerAnswer("arithmetic", new ArithmeticAnswerFactory("arithmetic", LOGGER,
                noFramedCaptcha, arithmetic, FontCacheType.BINZ, dir.toFile()));
        RenderLayerAnswer spelled = new RenderLayerAnswer("number-spelling", new NumberSpellingFactory("number-spelling", LOGGER,
                noFramedCaptcha, new NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE(), FontCacheType.BINZ, dir.toFile()));
        int largest = 0;
        for (int seed = 0; seed < 10; seed++) {
            int p = Integer.parseInt(draw(product, seed));
            assertTrue(IntStream.rangeClosed(1, 20).anyMatch(a -> p % a == 0 && p / a <= 20), "not a product: " + p);
            largest = Math.max(largest, p);
            int n = Integer.parseInt(draw(spelled, seed));
            assertTrue(n >= 100 && n <= 999, "spelled " + n);
        }
        assertTrue(largest > 40, "no sum is larger than 40: " + largest);
    }

    /**
     * Draws the layer on a blank map image and returns the session's answer, whose glyphs must show.
     */
    private static String draw(RenderLayerAnswer layer, int seed) {
        layer.lazyLoad(null);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        RenderSession session = new RenderSession();
        layer.drawLayer(image, Color.RED, new Random(seed), session);
        String answer = session.getAnswer().getAnswer();
        long drawn = IntStream.range(0, 128 * 128).filter(i -> image.getRGB(i % 128, i / 128) == Color.RED.getRGB()).count();
        assertTrue(drawn > 50 * answer.length(), answer + ": glyph pixels drawn: " + drawn);
        return answer;
    }

    private static FontListData loadFonts(CODE_ANSWER_LAYER_TEMPLATE template, Set<Character> characters, File cache) {
        return ForkJoinPool.commonPool().invoke(new FontListDataTask(template.FONT_SIZE, 128, template.ROTATE_COUNT,
                template.OUTLINE, template.DEFAULT_FONT_SANS_SERIF, template.DEFAULT_FONT_SERIF, template.DEFAULT_FONT_MONOSPACED,
                template.DEFAULT_FONT_DIALOG, template.DEFAULT_FONT_DIALOG_INPUT, characters, template.CUSTOM_FONTS,
                FontCacheType.BINZ, cache, LOGGER));
    }
}
