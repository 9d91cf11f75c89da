/*
 * Cuts an image into a grid and reassembles the tiles in random order. Each axis gets
 * MapCanvasConstants' value for that side times chunkCount; e.g. a value of 2 with chunkCount 3
 * gives a 6 by 6 grid.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.utils.ImageUtils;

public class RenderLayerSplitter extends AbstractRenderLayer {
    private final int chunkCount;

    public RenderLayerSplitter(String name, int chunkCount) {
        super(name);
        this.chunkCount = chunkCount;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        final int rows = MapCanvasConstants.calculateSizeModification(image.getWidth()) * chunkCount;
        final int columns = MapCanvasConstants.calculateSizeModification(image.getHeight()) * chunkCount;
        final BufferedImage[] images = ImageUtils.splitImage(image, rows, columns);
        // Shuffles a copy of the tile list with the given Random, so the same seed gives the same
        // layout.
        final List<BufferedImage> arrayImages = new ArrayList<>(Arrays.asList(images));
        Collections.shuffle(arrayImages, random);
        return ImageUtils.restoreSplitImage(arrayImages, rows, columns);
    }

    @Override
    public String toString() {
        return "RenderLayerSplitter(chunkCount=" + chunkCount + ")";
    }
}
