/*
 * Fills a scratch image with a linear gradient of randomly picked colors and merges it into the
 * input image in place. Each draw chooses how many stops to use, picks each stop's color from the
 * configured list, spaces the stops evenly and picks a random start height for the gradient line.
 * ignoreTransparent is passed through to the merge.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.caltano.nullcordx.utils.ImageUtils;

public class RenderLayerGradient extends AbstractRenderLayer {
    private final boolean ignoreTransparent;
    private final List<Color> colors;
    private final int minGradientSize;
    private final int maxGradientSize;

    public RenderLayerGradient(String name, boolean ignoreTransparent, List<Color> colors, int minGradientSize, int maxGradientSize) {
        super(name);
        this.ignoreTransparent = ignoreTransparent;
        // The list is wrapped unmodifiable; the wrapper still reflects later changes made to the
        // caller's list.
        this.colors = Collections.unmodifiableList(colors);
        this.minGradientSize = minGradientSize;
        this.maxGradientSize = maxGradientSize;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Draws a stop count from 0 to maxGradientSize, and any value under minGradientSize
        // becomes maxGradientSize. With min 3 and max 6, draws of 0, 1 and 2 all become 6.
        int randomLength = random.nextInt(maxGradientSize + 1);

        if (randomLength < minGradientSize) {
            randomLength = maxGradientSize;
        }

        Color[] randomColorLength = new Color[randomLength];
        float[] fractions = new float[randomLength];

        // Stops are spaced 1/n apart starting at 1/n, so n = 4 gives fractions 0.25, 0.5, 0.75 and
        // 1.0. LinearGradientPaint needs at least two stops with strictly increasing fractions.
        float singleFraction = 1.0f / randomLength;
        float currentFraction = singleFraction;
        for (int i = 0; i < randomLength; i++) {
            // Colors are drawn with replacement, so the same color can appear at neighbouring
            // stops.
            randomColorLength[i] = colors.get(random.nextInt(colors.size()));
            fractions[i] = currentFraction;
            currentFraction += singleFraction;
        }

        // The gradient runs from (0, rotate) to the bottom-right corner. rotate lies in [0, 2 *
        // height), so the start can sit above or below the bottom edge and the angle varies.
        // height must be positive for nextInt.
        int rotate = random.nextInt(height * 2);

        BufferedImage newImage = new BufferedImage(width, height, image.getType());
        LinearGradientPaint lgrPaint = new LinearGradientPaint(0, rotate, width, height, fractions, randomColorLength);

        Graphics2D g2 = newImage.createGraphics();
        g2.setPaint(lgrPaint);
        g2.fillRect(0, 0, width, height);
        g2.dispose();

        // The scratch image has the input's type, so both arrays are int-backed whenever the input
        // is.
        int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] srcArray = ((DataBufferInt) newImage.getRaster().getDataBuffer()).getData();

        ImageUtils.drawRawNewImageToOld(width, height, destArray, srcArray, this.ignoreTransparent);

        return image;
    }

    @Override
    public String toString() {
        return "RenderLayerGradient(" +
                "ignoreTransparent=" + ignoreTransparent +
                ", minGradientSize=" + minGradientSize +
                ", maxGradientSize=" + maxGradientSize +
                ')';
    }
}
