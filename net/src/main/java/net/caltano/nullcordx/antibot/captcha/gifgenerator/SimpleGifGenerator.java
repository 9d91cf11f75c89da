/*
 * Turns a captcha image into GIF frames that are either plain copies of it or the image drawn over
 * a randomly chosen resized background GIF, optionally scrolling the content with wrap-around.
 * When a background is present it decides the frame count; otherwise the configured framesCount is
 * used. Shift directions persist across frames and are redrawn at intervals, so the image drifts
 * instead of jumping.
 */
package net.caltano.nullcordx.antibot.captcha.gifgenerator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import lombok.AllArgsConstructor;
import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedGif;
import net.caltano.nullcordx.config.captcha.ImageOffset;
import net.caltano.nullcordx.utils.ImageUtils;

@AllArgsConstructor
public class SimpleGifGenerator implements GifGenerator {

    /**
     * Null or empty disables backgrounds.
     */
    private final List<ResizedGif> resizedGifs;
    private final ImageOffset imageOffset;
    private final int framesCount;

    @Override
    public BufferedGif generate(BufferedImage sourceImage, int color, Random random, RenderSession renderSession) {
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        BufferedGif gif = null;
        if (this.resizedGifs != null && !this.resizedGifs.isEmpty()) {
            ResizedGif randomResizedGif = this.resizedGifs.get(random.nextInt(this.resizedGifs.size()));
            // A null result falls back to plain copies and the configured frame count.
            gif = randomResizedGif.getStorage().getDataByRaCWithPixels(width, height);
        }

        int framesCount;
        if (gif != null) {
            framesCount = gif.getFrames().size();
        } else {
            framesCount = this.framesCount;
        }

        List<BufferedImage> frames = new ArrayList<>();

        int animationXOffset = 0, animationYOffset = 0, animationIter = 1;
        // Each axis independently gets plus or minus its configured multiplication as the
        // per-frame step.
        int animationXDirection = random.nextBoolean() ? this.imageOffset.getANIMATION_X_MULTIPLICATION() : -this.imageOffset.getANIMATION_X_MULTIPLICATION(), animationYDirection = random.nextBoolean() ? this.imageOffset.getANIMATION_Y_MULTIPLICATION() : -this.imageOffset.getANIMATION_Y_MULTIPLICATION();

        for (int i = 0; i < framesCount; i++) {
            BufferedImage newFrame;
            if (gif != null) {
                BufferedImage background = ImageUtils.copyImage(gif.getFrames().get(i));
                Graphics2D g2d = background.createGraphics();
                g2d.drawImage(sourceImage, 0, 0, null);
                g2d.dispose();
                newFrame = background;
            } else {
                newFrame = ImageUtils.copyImage(sourceImage);
            }
            // The pixel array is written in place, which requires an int-packed raster with one
            // int per pixel.
            int[] destArray = ((DataBufferInt) newFrame.getRaster().getDataBuffer()).getData();
            if (this.imageOffset.isENABLED()) {
                // A snapshot lets the wrap-around shift read the original pixels while it
                // overwrites destArray.
                int[] copy = Arrays.copyOf(destArray, destArray.length);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        int xOffset = animationXOffset + x;

                        // A negative offset within one image size lands on the far side: height 50
                        // and offset -10 give row 40. The modulo handles offsets past the edge.
                        if (xOffset < 0) {
                            int value = Math.abs(xOffset);
                            xOffset = value < width ? width - value : value - width;
                        }

                        int yOffset = animationYOffset + y;

                        if (yOffset < 0) {
                            int value = Math.abs(yOffset);
                            yOffset = value < height ? height - value : value - height;
                        }

                        int localX = xOffset % width;
                        int localY = yOffset % height;
                        // Pixel (x, y) moves to its shifted position, so frame i shows the content
                        // displaced by the offset built up over earlier frames; the first frame is
                        // never shifted.
                        destArray[(localY * width) + localX] = copy[(y * width) + x];
                    }
                }
                // With ANIMATION_ITERATION_CHANGE 4, the counter runs from 1 to 4, so directions
                // are redrawn on frames 3, 7, 11 and so on. A value of 1 or less redraws them on
                // every frame.
                if (animationIter >= this.imageOffset.getANIMATION_ITERATION_CHANGE()) {
                    animationIter = 1;
                    animationXDirection = random.nextBoolean() ? this.imageOffset.getANIMATION_X_MULTIPLICATION() : -this.imageOffset.getANIMATION_X_MULTIPLICATION();
                    animationYDirection = random.nextBoolean() ? this.imageOffset.getANIMATION_Y_MULTIPLICATION() : -this.imageOffset.getANIMATION_Y_MULTIPLICATION();
                } else {
                    animationIter++;
                }

                animationXOffset += animationXDirection;
                animationYOffset += animationYDirection;
            }
            // Zero frames, which occurs when the background GIF has no frames or framesCount is 0,
            // yields an empty BufferedGif.
            frames.add(newFrame);
        }

        return new BufferedGif(frames);
    }
}
