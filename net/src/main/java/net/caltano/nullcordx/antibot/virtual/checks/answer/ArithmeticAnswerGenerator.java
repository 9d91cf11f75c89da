/*
 * Produces an arithmetic captcha. generateAnswer picks one of the configured operation types and
 * two numbers, and stores the computed result as the expected answer. draw then renders the
 * expression from a randomly chosen example template, using one of that operation's symbols.
 * generateAnswer must run before draw, because draw reads the operation and numbers it stored.
 * createCopy returns a fresh generator that shares the operator map and template but has no answer
 * yet.
 */
package net.caltano.nullcordx.antibot.virtual.checks.answer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.config.CaptchaSettings;

/**
 * Captcha answer with an arithmetic example.
 *
 */
public class ArithmeticAnswerGenerator extends AbstractCaptchaAnswerGenerator {

  /**
   * Maps each allowed operation type to the symbols that may display it; its key set also decides
   * which operations can be chosen.
   */
  private final Map<ArithmeticOperationType, char[]> charactersByArithmeticOperators;
  private final CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE arithmeticAnswerLayerTemplate;

  private String answer;

  private ArithmeticOperationType currentOperationType;
  private int currentFirstNumber;
  private int currentSecondNumber;

  public ArithmeticAnswerGenerator(PerRaCStorage<FontListData> fonts,
      Map<ArithmeticOperationType, char[]> charactersByArithmeticOperators,
      CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE arithmeticAnswerLayerTemplate) {
    super(fonts);
    this.charactersByArithmeticOperators = charactersByArithmeticOperators;
    this.arithmeticAnswerLayerTemplate = arithmeticAnswerLayerTemplate;
  }

  @Override
  public String getAnswer() {
    return answer;
  }

  @Override
  public void generateAnswer(Random random) {
    // Only operations present as keys can be picked, and an empty map makes nextInt throw because
    // its bound is zero.
    List<ArithmeticOperationType> operationsList = new ArrayList<>(
        this.charactersByArithmeticOperators.keySet());
    ArithmeticOperationType operationType = operationsList.get(
        random.nextInt(operationsList.size()));

    // Each number is drawn from 0..MAX_ARITHMETIC_NUMBER and zero is raised to 1, so both are at
    // least 1 and DIVISION never divides by zero; with MAX 10, draws of 0 and 7 become 1 and 7.
    int firstNumber =
        random.nextInt(this.arithmeticAnswerLayerTemplate.MAX_ARITHMETIC_NUMBER + 1);
    if (firstNumber <= 0) {
      firstNumber = 1;
    }
    int secondNumber =
        random.nextInt(this.arithmeticAnswerLayerTemplate.MAX_ARITHMETIC_NUMBER + 1);
    if (secondNumber <= 0) {
      secondNumber = 1;
    }

    // Ordering the pair so the first is never smaller keeps SUBSTRACTION non-negative: draws 3 and
    // 8 become 8 - 3 = 5, and DIVISION gives 8 / 3 = 2 under integer division.
    if (secondNumber > firstNumber) {
      int tmpFirst = firstNumber;
      firstNumber = secondNumber;
      secondNumber = tmpFirst;
    }

    int result = operationType.calculate(firstNumber, secondNumber);
    this.answer = String.valueOf(result);

    this.currentOperationType = operationType;
    this.currentFirstNumber = firstNumber;
    this.currentSecondNumber = secondNumber;
  }

  @Override
  public void draw(Color backgroundColor, RenderedFont renderedFont,
      BufferedImage image, int width, int height, Random random) {
    // An empty template list leaves the image without any expression drawn.
    List<String> examples = this.arithmeticAnswerLayerTemplate.ARITHMETIC_EXAMPLES;

    if (examples.isEmpty()) {
      return;
    }

    // The symbol is re-picked on each draw from the chosen operation's array, so the same answer
    // can appear with different symbols.
    char[] operationSymbols = this.charactersByArithmeticOperators.get(this.currentOperationType);
    char randomOperationSymbol = operationSymbols[random.nextInt(operationSymbols.length)];

    // A template such as "%first% %operator% %second%" with 8, 3 and a minus symbol becomes "8 -
    // 3".
    String arithExample = examples.get(random.nextInt(examples.size()));
    arithExample = arithExample.replace("%first%", String.valueOf(this.currentFirstNumber));
    arithExample = arithExample.replace("%second%", String.valueOf(this.currentSecondNumber));
    arithExample = arithExample.replace("%operator%", String.valueOf(randomOperationSymbol));

    // Glyph spacing is the configured FONT_SPACE multiplied by the factor
    // calculateSizeModification returns for this image width.
    drawText(image, renderedFont, backgroundColor.getRGB(),
        this.arithmeticAnswerLayerTemplate.FONT_SPACE * MapCanvasConstants.calculateSizeModification(
            width),
        this.arithmeticAnswerLayerTemplate.GLYPH_RANDOM_HEIGHT,
        arithExample, random);
  }

  /**
   * The copy shares the configuration objects; its answer stays null until generateAnswer is
   * called on it.
   */
  @Override
  public ArithmeticAnswerGenerator createCopy() {
    return new ArithmeticAnswerGenerator(this.fonts, this.charactersByArithmeticOperators,
        this.arithmeticAnswerLayerTemplate);
  }

  @Override
  public String toString() {
    return "ArithmeticAnswerGenerator(charactersByArithmeticOperators="
        + this.charactersByArithmeticOperators + ", answer=" + this.getAnswer()
        + ", currentOperationType=" + this.currentOperationType + ", currentFirstNumber="
        + this.currentFirstNumber + ", currentSecondNumber=" + this.currentSecondNumber + ")";
  }
}
