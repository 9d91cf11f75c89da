/*
 * Draws one randomly chosen captcha answer onto a captcha image as a render layer. drawLayer picks
 * a generator from a fixed list, copies it, generates its answer with the given Random, looks up
 * fonts for the image's width and height, draws with one random rendered font, then stores the
 * answer on the image. The builder only holds the list until build.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import lombok.ToString;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;

/**
 * Render layer code
 *
 * Picks a random captcha answer, generates it and
 * draws it with a random rendered font
 *
 * @see RenderLayer
 */
public class RenderLayerCode implements RenderLayer {

    private final List<AbstractCaptchaAnswerGenerator> captchaAnswers;

    public RenderLayerCode(List<AbstractCaptchaAnswerGenerator> captchaAnswers) {
        // The list is wrapped, not copied; a null list, as from a builder whose captchaAnswers was
        // never set, throws NullPointerException here.
        this.captchaAnswers = Collections.unmodifiableList(captchaAnswers);
    }

    @Override
    public CaptchaBufferedImage drawLayer(CaptchaBufferedImage image, Color color, Random random) {
        // With no generators the image comes back unchanged and carries no answer.
        if (!captchaAnswers.isEmpty()) {
            AbstractCaptchaAnswerGenerator randomAnswer = captchaAnswers.get(random.nextInt(captchaAnswers.size()));
            randomAnswer = randomAnswer.createCopy();

            randomAnswer.generateAnswer(random);

            FontListData fontData = (FontListData) randomAnswer.getFonts().getDataByRaCWithPixels(image.getWidth(), image.getHeight());

            // If no font data matches this image size, the generated answer is neither drawn nor
            // stored.
            if (fontData != null) {
                List<RenderedFont> renderedFonts = fontData.getRenderedFonts();
                // Needs at least one rendered font, since nextInt(0) throws
                // IllegalArgumentException.
                RenderedFont randomRenderedFont = renderedFonts.get(random.nextInt(renderedFonts.size()));

                randomAnswer.draw(color, randomRenderedFont, image, image.getWidth(), image.getHeight(), random);
                image.setAnswer(randomAnswer);
            }
        }
        return image;
    }

    public static RenderLayerCodeBuilder builder() {
        return new RenderLayerCodeBuilder();
    }

    @ToString
    public static class RenderLayerCodeBuilder implements RenderLayerBuilder {
        private List<AbstractCaptchaAnswerGenerator> captchaAnswers;

        RenderLayerCodeBuilder() {
        }

        public RenderLayerCodeBuilder captchaAnswers(List<AbstractCaptchaAnswerGenerator> captchaAnswers) {
            this.captchaAnswers = captchaAnswers;
            return this;
        }

        public RenderLayerCode build() {
            return new RenderLayerCode(this.captchaAnswers);
        }
    }
}
