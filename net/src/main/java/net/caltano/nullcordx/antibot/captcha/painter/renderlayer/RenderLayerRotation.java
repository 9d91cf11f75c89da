/*
 * Rotates either the whole image once by a random angle or, when framed, randomly chosen tiles of
 * a grid split from it, then reassembles the grid. Angles come from createDegrees: quarter turns
 * when exact, any whole degree otherwise.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.utils.ImageUtils;

public class RenderLayerRotation extends AbstractRenderLayer {
    private final boolean framed;
    private final int count;
    private final boolean exact;

    public RenderLayerRotation(String name, boolean framed, int count, boolean exact) {
        super(name);
        this.framed = framed;
        this.count = count;
        this.exact = exact;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        if (framed) {
            // The row count comes from the width and the column count from the height, and the
            // same pair is passed to both split and restore, so the tiles land back in place.
            int rows = MapCanvasConstants.calculateSizeModification(image.getWidth());
            int columns = MapCanvasConstants.calculateSizeModification(image.getHeight());
            final BufferedImage[] images = ImageUtils.splitImage(image, rows, columns);
            // Picks a tile count times with replacement, so one tile can turn several times and
            // others not at all; a count of 0 or less still splits and restores.
            for (int i = count; i > 0; i--) {
                int randomFrameIndex = random.nextInt(images.length);
                final BufferedImage randomFrame = images[randomFrameIndex];
                int randomDegrees = createDegrees(exact, random);
                images[randomFrameIndex] = ImageUtils.rotateImageByDegrees(randomFrame, randomDegrees);
            }
            return ImageUtils.restoreSplitImage(Arrays.asList(images), rows, columns);
        } else {
            int randomDegrees = createDegrees(exact, random);
            return ImageUtils.rotateImageByDegrees(image, randomDegrees);
        }
    }

    private static int createDegrees(boolean exact, Random random) {
        if (exact) {
            // nextInt(3) yields 0 to 2, so the angle is 90, 180 or 270 and never 0.
            return 90 * (random.nextInt(3) + 1);
        } else {
            // Any whole angle from 0 to 359.
            return random.nextInt(360);
        }
    }

    @Override
    public String toString() {
        return "RenderLayerRotation(" +
                "framed=" + framed +
                ", count=" + count +
                ", exact=" + exact + ")";
    }
}
