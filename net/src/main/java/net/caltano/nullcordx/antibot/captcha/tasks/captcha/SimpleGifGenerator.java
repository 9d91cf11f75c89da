/*
 * Produces an animated captcha by drawing the source image at the top-left of every frame of a
 * background GIF. The background is chosen at random from those stored for the source's width and
 * height, and the frame count and timing follow that GIF.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.GifListData;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.CaptchaBufferedImage;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.utils.ImageUtils;

public class SimpleGifGenerator implements GifGenerator {

    private final PerRaCStorage<GifListData> gifs;

    @Override
    public BufferedGif generate(BufferedImage sourceImage, int color, Random random) {
        int width = sourceImage.getWidth(),
            height = sourceImage.getHeight();

        // When no backgrounds exist for this size, or the list is empty, the result is a GIF with
        // no frames.
        GifListData gifListData = gifs.getDataByRaCWithPixels(width, height);
        if(gifListData == null) return new BufferedGif(Collections.emptyList());

        List<BufferedGif> gifs = gifListData.getGifs();
        if(gifs.isEmpty()) return new BufferedGif(Collections.emptyList());
        BufferedGif currentGif = gifs.get(random.nextInt(gifs.size()));

        List<BufferedImage> newFrames = new ArrayList<>();
        for(BufferedImage image : currentGif.getFrames())
        {
            // Drawing targets the copy returned here, not the stored background frame.
            CaptchaBufferedImage copiedFrame = ImageUtils.copyImageToCaptcha(image);
            final Graphics2D g2 = copiedFrame.createGraphics();
            g2.drawImage(sourceImage, 0, 0, null);
            g2.dispose();
            newFrames.add(copiedFrame);
        }

        return new BufferedGif(newFrames);
    }

    /**
     * gifs must be non-null, since generate dereferences it without a check.
     */
    public SimpleGifGenerator(PerRaCStorage<GifListData> gifs) {
        this.gifs = gifs;
    }
}
