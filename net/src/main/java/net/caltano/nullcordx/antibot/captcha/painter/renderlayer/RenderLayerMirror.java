/*
 * Flips the whole image horizontally or vertically with imgscalr and returns a copy of the flipped
 * result. The flip is not written back into the input, so callers must use the returned image.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Random;

import net.caltano.nullcordx.libs.imgscalr.Scalr;
import net.caltano.nullcordx.utils.ImageUtils;

public class RenderLayerMirror extends AbstractRenderLayer {
    /**
     * True flips left to right; false flips top to bottom.
     */
    private final boolean horizontal;

    public RenderLayerMirror(String name, boolean horizontal) {
        super(name);
        this.horizontal = horizontal;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        return ImageUtils.copyImage(Scalr.rotate(image, this.horizontal ? Scalr.Rotation.FLIP_HORZ : Scalr.Rotation.FLIP_VERT));
    }

    @Override
    public String toString() {
        return "RenderLayerMirror(" +
                "horizontal=" + horizontal +
                ')';
    }
}
