package net.caltano.nullcordx.antibot.virtual.checks.answer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.BitSet;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.GlyphsBounds;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.captcha.RenderedGlyph;
import net.caltano.nullcordx.api.cache.CaptchaAnswerGenerator;
import net.caltano.nullcordx.cache.PerRaCStorage;

/**
 * Parent class for any captcha answer generator.
 *
 */
public abstract class AbstractCaptchaAnswerGenerator implements CaptchaAnswerGenerator {

  protected final PerRaCStorage<FontListData> fonts;

  /**
   * @return captcha answer.
   */
  @Override
  public abstract String getAnswer();

  /**
   * Generating answer for captcha generator
   *
   * @param random {@link Random} instance.
   */
  public abstract void generateAnswer(Random random);

  /**
   * Drawing text on image.
   *
   * @param backgroundColor color of the drawn text.
   * @param renderedFont    {@link RenderedFont} instance.
   * @param image           {@link BufferedImage} instance.
   * @param width           width of image.
   * @param height          height of image.
   * @param random          {@link Random} instance.
   */
  public abstract void draw(Color backgroundColor, RenderedFont renderedFont,
      BufferedImage image, int width, int height, Random random);

  /**
   * Create a copy for new instance.
   *
   * @return New instance of answer generator
   */
  public abstract AbstractCaptchaAnswerGenerator createCopy();

  /**
   * Static method to draw text on a {@linkplain BufferedImage} instance.
   *
   * @param bufferedImage    {@linkplain BufferedImage} instance.
   * @param renderedFont     {@linkplain RenderedFont} instance.
   * @param fontColor        font color to {@linkplain BufferedImage} instance.
   * @param spaceBetweenGlyp space between glyph.
   * @param randomGlyphHeight is there a random height of the text.
   * @param string           text.
   * @param random           {@linkplain Random} instance.
   */
  public static void drawText(BufferedImage bufferedImage, RenderedFont renderedFont,
      int fontColor, int spaceBetweenGlyp, boolean randomGlyphHeight,
      String string, Random random) {
    int width = bufferedImage.getWidth();
    int height = bufferedImage.getHeight();
    // Pixels are written straight into the raster's int array, so the image must be backed by a
    // DataBufferInt. Pixel (x, y) is at index y * width + x.
    int[] destArray = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();

    GlyphsBounds glyphsBounds = renderedFont.createGlyphsBounds(string, spaceBetweenGlyp, random);

    double bw = glyphsBounds.getWidth();
    double cmw = width / 2d;

    // A shared centre line is picked once per call from [height/3, 2*height/3]. For example,
    // height 128 gives minHeight 42, maxHeight 84, and a centre line from 42 to 84.
    int minHeight = (int) (height / 3d);
    int maxHeight = minHeight + minHeight;
    double randomHeight = minHeight + random.nextInt(maxHeight - minHeight + 1);

    double cbw = bw / 2d;
    // Centres the text: width 128 and text width 60 give offsetX 34.
    int offsetX = (int) (cmw - cbw);

    for (RenderedGlyph glyph : glyphsBounds.getGlyphs()) {
      BitSet data = glyph.getData();
      int localWidth = glyph.getWidth();
      int localHeight = glyph.getHeight();
      int cHeight = localHeight / 2;

      int y;
      if (randomGlyphHeight) {
        // Each glyph gets its own y in [0, height - glyphHeight). The range is kept at least 1
        // because nextInt rejects zero or negative bounds, so a glyph taller than the image lands
        // at y 0.
        int heightRange = height - localHeight;
        if (heightRange <= 0) {
          heightRange = 1;
        }
        y = random.nextInt(heightRange);
      } else {
        // Every glyph is centred vertically on the shared line.
        y = ((int) randomHeight) - cHeight;
      }

      for (int i = 0; i < localWidth; i++) {
        for (int j = 0; j < localHeight; j++) {
          // Glyph bits are stored row by row: bit j * localWidth + i.
          if (data.get(j * localWidth + i)) {
            int localX = i + offsetX;
            int localY = j + y;
            int index = localY * width + localX;
            // Only the flat index is bounded. A pixel past the right edge lands at the start of
            // the next row, and pixels above or below the image are skipped.
            if (index >= 0 && index < destArray.length) {
              destArray[index] = fontColor;
            }
          }
        }
      }

      offsetX += spaceBetweenGlyp + localWidth;
    }
  }

  /**
   * @param fonts fonts instance
   */
  public AbstractCaptchaAnswerGenerator(PerRaCStorage<FontListData> fonts) {
    this.fonts = fonts;
  }

  /**
   * @return fonts instance.
   */
  public PerRaCStorage<FontListData> getFonts() {
    return this.fonts;
  }
}
