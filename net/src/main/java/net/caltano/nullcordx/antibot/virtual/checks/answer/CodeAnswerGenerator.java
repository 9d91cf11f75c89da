/*
 * Produces a captcha whose answer is a random code. The code's length falls between the configured
 * minimum and maximum, and its characters come from the configured CHAR_SET. draw renders the
 * answer string itself, so generateAnswer must run first. createCopy shares the template but
 * starts without an answer.
 */
package net.caltano.nullcordx.antibot.virtual.checks.answer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings;

/**
 * Captcha Generator for answer with code.
 */
public class CodeAnswerGenerator extends AbstractCaptchaAnswerGenerator {

  private final CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE codeAnswerLayerTemplate;

  private String answer;

  public CodeAnswerGenerator(PerRaCStorage<FontListData> fonts,
      CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.CODE_ANSWER_LAYER_TEMPLATE codeAnswerLayerTemplate) {
    super(fonts);
    this.codeAnswerLayerTemplate = codeAnswerLayerTemplate;
  }

  @Override
  public String getAnswer() {
    return answer;
  }

  @Override
  public void generateAnswer(Random random) {
    this.answer = randomAnswer(random);
  }

  @Override
  public void draw(Color backgroundColor, RenderedFont renderedFont, BufferedImage image, int width,
      int height, Random random) {
    drawText(image, renderedFont, backgroundColor.getRGB(),
        this.codeAnswerLayerTemplate.FONT_SPACE * MapCanvasConstants.calculateSizeModification(
            width),
        this.codeAnswerLayerTemplate.GLYPH_RANDOM_HEIGHT,
        this.answer,
        random);
  }

  @Override
  public CodeAnswerGenerator createCopy() {
    return new CodeAnswerGenerator(this.fonts, this.codeAnswerLayerTemplate);
  }

  private String randomAnswer(Random random) {
    int maxLength = this.codeAnswerLayerTemplate.MAX_LENGTH;
    int minLength = this.codeAnswerLayerTemplate.MIN_LENGTH;

    // Lengths below 1 are raised to 1, and MAX_LENGTH must still be at least MIN_LENGTH, because
    // otherwise the bound passed to nextInt is not positive and it throws.
    if (minLength < 1) minLength = 1;
    if (maxLength < 1) maxLength = 1;

    // The length is uniform over MIN..MAX inclusive; with MIN 4 and MAX 6 it is 4 + nextInt(3),
    // that is 4, 5 or 6.
    int randomLength = minLength + random.nextInt(maxLength - minLength + 1);

    return generateRandomString(randomLength, random);
  }

  private String generateRandomString(int length, Random random) {
    StringBuilder randStr = new StringBuilder();
    for (int i = 0; i < length; i++) {
      // Each character is picked independently and uniformly from CHAR_SET, which must be
      // non-empty for nextInt to accept the bound; repeated characters are possible.
      int number = random.nextInt(this.codeAnswerLayerTemplate.CHAR_SET.length());
      char ch = this.codeAnswerLayerTemplate.CHAR_SET.charAt(number);
      randStr.append(ch);
    }

    return randStr.toString();
  }

  @Override
  public String toString() {
    return "CodeAnswerGenerator(answer=" + this.getAnswer() + ")";
  }

}
