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

import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayerAnswer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;
import net.caltano.nullcordx.antibot.captcha.settings.FontCacheType;
import net.caltano.nullcordx.antibot.captcha.tasks.font.FontListDataTask;
import net.caltano.nullcordx.antibot.virtual.checks.answer.CodeAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE;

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

        RenderLayerAnswer layer = new RenderLayerAnswer("code", () -> new CodeAnswerGenerator(storage, template));
        layer.lazyLoad(null);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        RenderSession session = new RenderSession();
        layer.drawLayer(image, Color.RED, new Random(1), session);

        String answer = session.getAnswer().getAnswer();
        assertTrue(answer.length() >= template.MIN_LENGTH && answer.length() <= template.MAX_LENGTH, answer);
        assertTrue(answer.chars().allMatch(c -> template.CHAR_SET.indexOf(c) >= 0), answer);
        int drawn = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                if (image.getRGB(x, y) == Color.RED.getRGB()) {
                    drawn++;
                }
            }
        }
        assertTrue(drawn > 50 * answer.length(), "glyph pixels drawn: " + drawn);

        // The next load reads the cached file: here one holding the first font only.
        FontCacheType.BINZ.saveFontToCache(new FontListData(fonts.getFileName(), fonts.getRenderedFonts().subList(0, 1)),
                new File(cache, fonts.getFileName()));
        assertEquals(1, loadFonts(template, characters, cache).getLoadedFontsCount());
    }

    private static FontListData loadFonts(CODE_ANSWER_LAYER_TEMPLATE template, Set<Character> characters, File cache) {
        return ForkJoinPool.commonPool().invoke(new FontListDataTask(template.FONT_SIZE, 128, template.ROTATE_COUNT,
                template.OUTLINE, template.DEFAULT_FONT_SANS_SERIF, template.DEFAULT_FONT_SERIF, template.DEFAULT_FONT_MONOSPACED,
                template.DEFAULT_FONT_DIALOG, template.DEFAULT_FONT_DIALOG_INPUT, characters, template.CUSTOM_FONTS,
                FontCacheType.BINZ, cache, LOGGER));
    }
}
