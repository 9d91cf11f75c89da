/*
 * Replaces a random share of the input's pixels with random ARGB values, changing the image in
 * place.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;

public class RenderLayerNoise extends AbstractRenderLayer {
    /**
     * Chance of replacement per pixel: 0.05 replaces about one pixel in twenty, 0 replaces none,
     * and 1 or more replaces every pixel.
     */
    private final double percent;

    public RenderLayerNoise(String name, double percent) {
        super(name);
        this.percent = percent;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        int width = image.getWidth();
        int height = image.getHeight();

        int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        // y walks columns and x walks rows, so x * width + y addresses row x, column y. Pixels are
        // visited column by column, which fixes the order in which Random values are used.
        for (int y = 0; y < width; ++y) {
            for (int x = 0; x < height; ++x) {
                if (this.percent > random.nextDouble()) {
                    // nextInt covers all 32 bits, so alpha is random too and the pixel may come
                    // out partly or fully transparent.
                    destArray[x * width + y] = random.nextInt();
                }
            }
        }

        return image;
    }

    @Override
    public String toString() {
        return "RenderLayerNoise(" +
                "percent=" + percent +
                ')';
    }
}
