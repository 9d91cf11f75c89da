/*
 * Renders a list of child layers onto a fresh transparent ARGB canvas the size of the input, then
 * draws that result over the input image.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

import lombok.ToString;

@ToString
public class GroupedLayer implements RenderLayer {

    private final List<RenderLayer> layers;

    @Override
    public String getName() {
        return "GroupedLayer";
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color currentColor, Random random, RenderSession renderSession) {
        Graphics2D g2 = image.createGraphics();

        // The children start from a blank canvas and never see the input pixels; only their
        // combined output is blended on top with normal alpha compositing.
        BufferedImage captchaBufferedImage = RenderLayer.renderCurrentLayers(new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB), this.layers, currentColor, random, renderSession);
        g2.drawImage(captchaBufferedImage, 0, 0, null);

        g2.dispose();
        return image;
    }

    public GroupedLayer(List<RenderLayer> layers) {
        this.layers = layers;
    }

}
