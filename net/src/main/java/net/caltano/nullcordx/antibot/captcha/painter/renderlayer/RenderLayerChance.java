/*
 * Applies a wrapped layer only with a given probability. The layer renders onto a blank image of
 * the input's type, and its pixels are then merged into the input through ImageUtils.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

import lombok.ToString;
import net.caltano.nullcordx.utils.ImageUtils;

@ToString(of = "chance")
public class RenderLayerChance extends AbstractRenderLayer {

    private final RenderLayer layer;
    private final double chance;
    private boolean lazyLoaded = false;

    public RenderLayerChance(String name, RenderLayer layer, double chance) {
        super(name);
        this.layer = layer;
        this.chance = chance;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color currentColor, Random random, RenderSession renderSession) {
        // A chance of 1.0 or more always draws without consuming a random number; otherwise a draw
        // from [0,1) must fall below chance, so 0.25 draws about one time in four and 0 never
        // draws.
        if (canDraw(this.chance, random)) {
            int width = image.getWidth();
            int height = image.getHeight();
            // The blank image shares the input's type so both rasters have the same layout; both
            // casts to DataBufferInt need an int-backed type.
            BufferedImage renderedImage = this.layer.drawLayer(new BufferedImage(width, height, image.getType()), currentColor, random, renderSession);

            int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            int[] srcArray = ((DataBufferInt) renderedImage.getRaster().getDataBuffer()).getData();
            ImageUtils.drawRawNewImageToOld(width, height, destArray, srcArray, false);
        }

        return image;
    }

    @Override
    public void lazyLoad(ForkJoinPool executor) {
        if (this.lazyLoaded) {
            return;
        }

        // A null layer leaves lazyLoaded false, so every later call checks again.
        if (this.layer == null) {
            return;
        }

        this.layer.lazyLoad(executor);
        this.lazyLoaded = true;
    }

    private static boolean canDraw(double chance, Random random) {
        if (chance >= 1.0D) {
            return true;
        } else {
            return chance > random.nextDouble();
        }
    }

}
