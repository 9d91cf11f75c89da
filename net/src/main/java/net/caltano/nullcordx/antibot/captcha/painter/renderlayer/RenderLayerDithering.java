/*
 * Reduces an image to a fixed palette by drawing it into an 8-bit indexed image built from the
 * configured ARGB colors, then draws that back into a new image of the input's type. Unlike most
 * layers here, it returns a new image and leaves the input unchanged, so callers must use the
 * return value.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Random;

public class RenderLayerDithering extends AbstractRenderLayer {
    private final int[] colors;

    public RenderLayerDithering(String name, int[] colors) {
        super(name);
        this.colors = colors;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        // Drawing into an indexed image with a limited palette reduces the colors
        BufferedImage ditheringImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, this.colors.length, this.colors, 0, true, 0, 0));
        Graphics ditheringImageGraphics = ditheringImage.getGraphics();

        // Java2D converts each source pixel to a palette entry during this draw, which is where
        // the colors are reduced.
        ditheringImageGraphics.drawImage(image, 0, 0, null);
        ditheringImageGraphics.dispose();

        // Drawing back into the input's type turns palette indexes into ordinary pixels, so later
        // layers that read int rasters can work on the result.
        BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        Graphics newImageGraphics = newImage.getGraphics();

        newImageGraphics.drawImage(ditheringImage, 0, 0, null);
        newImageGraphics.dispose();

        return newImage;
    }

    @Override
    public String toString() {
        return "RenderLayerDithering(" +
                ')';
    }
}
