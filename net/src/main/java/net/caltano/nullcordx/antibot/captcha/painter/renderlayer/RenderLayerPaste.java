/*
 * Merges an image stored earlier in the RenderSession under a fixed id into the input image in
 * place. When nothing is stored under that id, the input is returned unchanged.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;

import net.caltano.nullcordx.utils.ImageUtils;

public class RenderLayerPaste extends AbstractRenderLayer {
    /**
     * Key looked up in the RenderSession on every draw.
     */
    private final int id;
    private final boolean ignoreTransparent;

    public RenderLayerPaste(String name, int id, boolean ignoreTransparent) {
        super(name);
        this.id = id;
        this.ignoreTransparent = ignoreTransparent;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        BufferedImage newImage = renderSession.getImageById(this.id);

        if (newImage != null) {
            int width = image.getWidth();
            int height = image.getHeight();

            int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            // Pixels are read from an ImageUtils.copyImage of the stored image rather than from
            // the stored image itself, and the merge writes only into image's array.
            int[] srcArray = ((DataBufferInt) ImageUtils.copyImage(newImage).getRaster().getDataBuffer()).getData();

            ImageUtils.drawRawNewImageToOld(width, height, destArray, srcArray, this.ignoreTransparent);
        }

        return image;
    }

    @Override
    public String toString() {
        return "RenderLayerPaste(" +
                "id=" + id +
                ", ignoreTransparent=" + ignoreTransparent +
                ')';
    }
}
