/*
 * Produces a captcha whose answer is a three-digit number written out in words. generateAnswer
 * picks a number from 100 to 999 and fetches its list of spellings. draw splits those spellings
 * into single words and stacks them as evenly spaced rows, each centred horizontally, so
 * generateAnswer must run first. createCopy shares the spelling map and template but starts empty.
 */
package net.caltano.nullcordx.antibot.virtual.checks.answer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.GlyphsBounds;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.captcha.RenderedGlyph;
import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;

/**
 * Captcha Generator for answer with number spelling.
 *
 */
public class NumberSpellingAnswerGenerator extends AbstractCaptchaAnswerGenerator {

  /**
   * Keyed by the number itself; each value holds one or more phrases that spell that number.
   */
  private final Int2ObjectMap<List<String>> spellings;
  private final CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE numberSpellingAnswerLayerTemplate;

  private String answer;
  private List<String> readySpellings;

  public static final int MIN_NUMBER = 100;
  public static final int MAX_NUMBER = 999;

  public NumberSpellingAnswerGenerator(PerRaCStorage<FontListData> fonts,
      Int2ObjectMap<List<String>> spellings,
      CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.NUMBER_SPELLING_ANSWER_LAYER_TEMPLATE numberSpellingAnswerLayerTemplate) {
    super(fonts);
    this.spellings = spellings;
    this.numberSpellingAnswerLayerTemplate = numberSpellingAnswerLayerTemplate;
  }

  @Override
  public String getAnswer() {
    return answer;
  }

  @Override
  public void generateAnswer(Random random) {
    // MIN_NUMBER + nextInt(900) yields 100..999 inclusive, so the answer always has three digits.
    int randomNumber = MIN_NUMBER + random.nextInt(MAX_NUMBER - MIN_NUMBER + 1);
    this.answer = String.valueOf(randomNumber);

    // The map needs an entry for every number in the range, because a missing key leaves
    // readySpellings without a list and draw then has nothing to iterate.
    this.readySpellings = this.spellings.get(randomNumber);
  }

  @Override
  public void draw(Color backgroundColor, RenderedFont renderedFont,
      BufferedImage image, int width, int height, Random random) {
    // Each phrase is split at spaces and every word becomes its own row; for example, phrases "one
    // hundred" and "five" give three rows.
    List<String> separatedText = new ArrayList<>();
    for (String text : this.readySpellings) {
      String[] sep = text.split(" ");
      separatedText.addAll(Arrays.asList(sep));
    }

    drawSeparatedText(image, renderedFont, backgroundColor.getRGB(),
        this.numberSpellingAnswerLayerTemplate.FONT_SPACE
            * MapCanvasConstants.calculateSizeModification(width), separatedText, random);
  }

  @Override
  public NumberSpellingAnswerGenerator createCopy() {
    return new NumberSpellingAnswerGenerator(this.fonts, this.spellings,
        this.numberSpellingAnswerLayerTemplate);
  }

  /**
   * Drawing separated texts on a {@linkplain BufferedImage}.
   *
   * @param bufferedImage    {@linkplain BufferedImage} instance.
   * @param renderedFont     {@linkplain RenderedFont} instance.
   * @param fontColor        font color to {@linkplain BufferedImage} instance.
   * @param spaceBetweenGlyp space between glyph.
   * @param strings          list of strings.
   * @param random           {@linkplain Random} instance.
   */
  public static void drawSeparatedText(BufferedImage bufferedImage, RenderedFont renderedFont,
      int fontColor,
      int spaceBetweenGlyp, List<String> strings, Random random) {

    int width = bufferedImage.getWidth();
    int height = bufferedImage.getHeight();
    int[] destArray = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();

    // Rows are spaced height / (rows + 1) apart, starting one step down, so with height 128 and 3
    // rows the step is 32 and the rows centre at 32, 64 and 96.
    double heightOffset = height / ((double) (strings.size() + 1));
    double currentHeightOffset = heightOffset;

    for (String text : strings) {
      GlyphsBounds glyphsBounds = renderedFont.createGlyphsBounds(text, spaceBetweenGlyp, random);

      double bw = glyphsBounds.getWidth();
      double cmw = width / 2d;
      double cbw = bw / 2d;
      // The word is centred by starting at half the width minus half its bounds; width 128 and
      // bounds 60 give a start x of 34.
      int offsetX = (int) (cmw - cbw);

      for (RenderedGlyph glyph : glyphsBounds.getGlyphs()) {
        BitSet data = glyph.getData();
        int localWidth = glyph.getWidth();
        int localHeight = glyph.getHeight();
        int cHeight = localHeight / 2;

        // Each glyph is centred vertically on the row line by subtracting half of its own height.
        int y = ((int) currentHeightOffset) - cHeight;

        for (int i = 0; i < localWidth; i++) {
          for (int j = 0; j < localHeight; j++) {
            // Glyph bits are stored row by row, so pixel (i, j) sits at bit j * localWidth + i.
            if (data.get(j * localWidth + i)) {
              int localX = i + offsetX;
              int localY = j + y;
              int index = localY * width + localX;
              // Only indexes inside the flat pixel array are written, so glyph pixels that fall
              // outside it are skipped.
              if (index >= 0 && index < destArray.length) {
                destArray[index] = fontColor;
              }
            }
          }
        }

        // The next glyph starts after this glyph's width plus the scaled spacing.
        offsetX += spaceBetweenGlyp + localWidth;
      }

      // Moves down one step so that the next word is drawn on the next row.
      currentHeightOffset += heightOffset;
    }
  }

  @Override
  public String toString() {
    return "NumberSpellingAnswerGenerator(spellings=" + this.spellings + ", answer="
        + this.getAnswer()
        + ", readySpellings=" + this.readySpellings + ")";
  }
}
