/*
 * Renders the wrapped layer in a fixed RGBA color instead of the color passed in. The layer draws
 * on a blank image of the input's type, and its pixels are then merged into the input through
 * ImageUtils.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

import lombok.ToString;
import net.caltano.nullcordx.utils.ImageUtils;

@ToString(of = {"red", "green", "blue", "alpha"})
public class RenderLayerColorize extends AbstractRenderLayer {

    private final RenderLayer renderLayer;
    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;
    private boolean lazyLoaded = false;

    public RenderLayerColorize(String name, RenderLayer renderLayer, int red, int green, int blue, int alpha) {
        super(name);
        this.renderLayer = renderLayer;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color currentColor, Random random, RenderSession renderSession) {
        int width = image.getWidth();
        int height = image.getHeight();

        // The four channels set in the constructor replace currentColor for the child;
        // java.awt.Color throws IllegalArgumentException if any channel lies outside 0 to 255.
        BufferedImage renderedImage = this.renderLayer.drawLayer(new BufferedImage(width, height, image.getType()), new Color(this.red, this.green, this.blue, this.alpha), random, renderSession);

        // Both images must be int-backed for these casts, and both share width and height, so the
        // arrays line up pixel for pixel.
        int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] srcArray = ((DataBufferInt) renderedImage.getRaster().getDataBuffer()).getData();
        ImageUtils.drawRawNewImageToOld(width, height, destArray, srcArray, false);

        return image;
    }

    @Override
    public void lazyLoad(ForkJoinPool executor) {
        if (this.lazyLoaded) {
            return;
        }

        // A null child leaves lazyLoaded false, so the check runs again on every call.
        if (renderLayer == null) {
            return;
        }

        this.renderLayer.lazyLoad(executor);
        this.lazyLoaded = true;
    }

}
