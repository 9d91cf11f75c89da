package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;

/**
     * render layer that limits the alpha channel of every pixel by the configured alpha
     */
    public class RenderLayerTransparent extends AbstractRenderLayer {
        private final int alpha;

        public RenderLayerTransparent(String name, int alpha) {
            super(name);
            // The value is masked to its low byte, so 300 becomes 44 and 255 stays 255.
            alpha = alpha & 0xFF;
            this.alpha = alpha;
        }

        @Override
        public BufferedImage drawLayer(BufferedImage tmpLayer, Color color, Random random, RenderSession renderSession) {
            final int width = tmpLayer.getWidth();
            final int height = tmpLayer.getHeight();
            final int[] srcArray = ((DataBufferInt) tmpLayer.getRaster().getDataBuffer()).getData();
            final BufferedImage newImage = new BufferedImage(width, height, tmpLayer.getType());
            final int[] destArray = ((DataBufferInt) newImage.getRaster().getDataBuffer()).getData();
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) {
                final int pixel = srcArray[y * width + x];
                // RGB is kept and the alpha is limited to the configured value. With alpha
                // 0x80, pixel 0xFF112233 becomes 0x80112233.
                final int limitedAlpha = Math.min(pixel >>> 24, alpha) << 24;
                final int newColor = limitedAlpha | (pixel & 0xFFFFFF);
                destArray[y * width + x] = newColor;
            }
            return newImage;
        }

        @Override
        public String toString() {
            return "RenderLayerTransparent(alpha=" + alpha + ")";
        }
    }
