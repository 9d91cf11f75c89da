/*
 * Draws a randomly generated captcha answer onto the image and records that answer in the
 * RenderSession. lazyLoad must run first to build the generator from the factory; until then
 * drawLayer returns the image untouched. Each draw works on a fresh copy of the generator, so the
 * stored generator never holds an answer from any single render.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

import lombok.Getter;
import lombok.ToString;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.captcha.settings.AnswerGeneratorFactory;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;

@ToString(of = "answerGenerator")
@Getter
public class RenderLayerAnswer extends AbstractRenderLayer {

    private final AnswerGeneratorFactory answerGeneratorFactory;

    private AbstractCaptchaAnswerGenerator answerGenerator = null;
    private boolean lazyLoaded = false;

    public RenderLayerAnswer(String name, AnswerGeneratorFactory answerGeneratorFactory) {
        super(name);
        this.answerGeneratorFactory = answerGeneratorFactory;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color currentColor, Random random, RenderSession renderSession) {
        if (this.answerGenerator == null) {
            return image;
        }

        AbstractCaptchaAnswerGenerator answerGenerator = this.answerGenerator.createCopy();
        answerGenerator.generateAnswer(random);

        // Font data is looked up by the image's pixel size; if none matches or its list is empty,
        // nothing is drawn and the session gets no answer.
        FontListData fontData = answerGenerator.getFonts().getDataByRaCWithPixels(image.getWidth(), image.getHeight());
        if (fontData != null) {
            List<RenderedFont> renderedFonts = fontData.getRenderedFonts();
            if (!renderedFonts.isEmpty()) {
                RenderedFont randomRenderedFont = renderedFonts.get(random.nextInt(renderedFonts.size()));
                answerGenerator.draw(currentColor, randomRenderedFont, image, image.getWidth(), image.getHeight(), random);
                // The answer is recorded only after it has been drawn, so the session never holds
                // an answer that is missing from the image.
                renderSession.setAnswer(answerGenerator);
            }
        }

        return image;
    }

    @Override
    public void lazyLoad(ForkJoinPool executor) {
        // The flag makes repeated calls build the generator only once; the executor is not used
        // here.
        if (this.lazyLoaded) {
            return;
        }

        this.answerGenerator = answerGeneratorFactory.create();
        this.lazyLoaded = true;
    }

}
