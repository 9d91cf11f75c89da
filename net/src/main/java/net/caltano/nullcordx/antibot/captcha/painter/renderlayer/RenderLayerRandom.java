/*
 * Picks one child layer uniformly at random on each draw and returns whatever that child returns,
 * which may be a new image rather than the input. lazyLoad forwards once to every child, since any
 * of them can be chosen later.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

public class RenderLayerRandom extends AbstractRenderLayer {
    private final List<RenderLayer> renderLayers;

    /**
     * Set after the first lazyLoad, so repeated calls do nothing.
     */
    private boolean lazyLoaded = false;

    public RenderLayerRandom(String name, List<RenderLayer> renderLayers) {
        super(name);
        this.renderLayers = renderLayers;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        if (this.renderLayers == null || this.renderLayers.isEmpty()) {
            return image;
        }

        // The choice uses one value from the shared Random before the child draws, which shifts
        // every later value that child and following layers receive.
        RenderLayer randomLayer = this.renderLayers.get(random.nextInt(this.renderLayers.size()));

        return randomLayer.drawLayer(image, color, random, renderSession);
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
        return "RenderLayerRandom(" +
                ')';
    }
}
