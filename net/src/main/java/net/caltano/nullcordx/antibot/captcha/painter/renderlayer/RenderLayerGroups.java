/*
 * Renders a list of child layers onto a fresh transparent ARGB image and merges the result into
 * the input image, so the children act as one composite layer. The children receive the same
 * color, Random and RenderSession as this layer. lazyLoad forwards once to every child; children
 * such as RenderLayerImage draw nothing until they are loaded.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.utils.ImageUtils;

public class RenderLayerGroups extends AbstractRenderLayer {
    private final List<RenderLayer> renderLayers;

    /**
     * Set after the first lazyLoad, so repeated calls do nothing.
     */
    private boolean lazyLoaded = false;

    public RenderLayerGroups(String name, List<RenderLayer> renderLayers) {
        super(name);
        this.renderLayers = renderLayers;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        // A null or empty list leaves the input untouched and skips allocating the scratch image.
        if (renderLayers == null || renderLayers.isEmpty()) {
            return image;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        // Children start from a blank canvas, not from the input, so they never see what earlier
        // layers drew on image.
        BufferedImage renderedImage = RenderLayer.renderCurrentLayers(
                new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB),
                this.renderLayers,
                color,
                random,
                renderSession
        );

        int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] srcArray = ((DataBufferInt) renderedImage.getRaster().getDataBuffer()).getData();

        // Writes into image's own array, so the input is changed in place and returned.
        ImageUtils.drawRawNewImageToOld(width, height, destArray, srcArray, false);

        return image;
    }

    @Override
    public void lazyLoad(ForkJoinPool executor) {
        if (this.lazyLoaded) {
            return;
        }

        if (this.renderLayers != null) {
            for (RenderLayer renderLayer : this.renderLayers) {
                renderLayer.lazyLoad(executor);
            }
        }

        this.lazyLoaded = true;
    }

    @Override
    public String toString() {
        return "RenderLayerGroups(" +
                ')';
    }
}
