/*
 * Contract for one step in an image pipeline: each layer receives an image and returns the image
 * that is passed on to the next step.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

public interface RenderLayer {

    String getName();

    BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession);

    /**
     * Optional one-time setup run before drawing; the default does nothing.
     */
    default void lazyLoad(ForkJoinPool executor) {

    }

    /**
     * Runs the layers in list order, feeding each output into the next; an empty list returns the
     * input image unchanged.
     */
    static BufferedImage renderCurrentLayers(BufferedImage image, List<RenderLayer> renderLayers, Color color, Random random, RenderSession renderSession) {
        BufferedImage ready = image;

        for (RenderLayer layer : renderLayers) {
            ready = layer.drawLayer(ready, color, random, renderSession);
        }

        return ready;
    }

}
