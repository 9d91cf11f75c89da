/*
 * Turns an int-backed ARGB image into a byte array of color indexes, looking each pixel's RGB
 * value up in the table of a ColorIndexWrapper.
 */
package net.caltano.nullcordx.antibot.captcha.painter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import lombok.Getter;

@Getter
public class MapBuffer {

    private final int width;
    private final int height;
    private final ColorIndexWrapper colorIndexWrapper;
    private final byte[] mapBuffer;

    public MapBuffer(ColorIndexWrapper colorIndexWrapper, int width, int height) {
        this.width = width;
        this.height = height;
        this.colorIndexWrapper = colorIndexWrapper;
        this.mapBuffer = new byte[width * height];
    }

    private static final int ALPHA_MASK = 0xFF000000;

    /**
     * Does nothing until the wrapper is marked loadable; the image must be int-backed and hold at
     * least width*height pixels.
     */
    public void draw(BufferedImage image) {
        if (!this.colorIndexWrapper.isCanBeLoaded()) {
            return;
        }

        int[] rawImage = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (int i = 0; i < this.width * this.height; i++) {
            this.mapBuffer[i] = getCachedColor(rawImage[i]);
        }
    }

    private byte getCachedColor(final int rgb) {
        // Pixels with alpha below 128 become index 0.
        if (getAlpha(rgb) < 128) {
            return 0;
        }

        // The 24-bit RGB value is the table index, so 0xFF00FF00 reads entry 0x00FF00 and the
        // table needs 16777216 entries.
        return this.colorIndexWrapper.getIndexes()[rgb & ~ALPHA_MASK];
    }

    private static int getAlpha(final int rgb) {
        return (rgb & ALPHA_MASK) >>> 24;
    }

}
