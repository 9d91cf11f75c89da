/*
 * Hands the current image to the RenderSession under this layer's id and passes the same image on
 * unchanged.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Random;

import lombok.ToString;

@ToString
public class RenderLayerCopy extends AbstractRenderLayer {

    private final int id;

    public RenderLayerCopy(String name, int id) {
        super(name);
        this.id = id;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color currentColor, Random random, RenderSession renderSession) {
        // The image passed in holds only what earlier layers in the list have drawn.
        renderSession.copyImage(this.id, image);
        return image;
    }

}
