/*
 * Animates a captcha image into GIF frames in which only the pixels inside moving circles stay
 * visible, with everything else painted over by a shadow fill. generate may pick a resized
 * background GIF, then builds one centre per frame for every circle and prepares the shadow pixels
 * once. For each frame it composites the image, optionally rotates it and shifts it with
 * wrap-around, then applies the circle mask. The same Random drives the background choice, curve
 * shapes, circle sizes, play direction, rotation and shift directions, so a seeded Random repeats
 * the output.
 */
package net.caltano.nullcordx.antibot.captcha.gifgenerator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedGif;
import net.caltano.nullcordx.config.captcha.GlowingCircle;
import net.caltano.nullcordx.config.captcha.ImageOffset;
import net.caltano.nullcordx.utils.ImageUtils;

@AllArgsConstructor
public class GlowingCircleGifGenerator implements GifGenerator {

    /**
     * Candidate backgrounds; null or empty means frames are plain copies of the source.
     */
    private final List<ResizedGif> resizedGifs;
    private final GlowingCircle glowingCircle;
    private final ImageOffset imageOffset;
    private final List<RenderLayer> shadowBackgroundLayers;
    /**
     * Used only when no background GIF is available; otherwise the GIF's own frame count is used.
     */
    private final int framesCount;

    @Override
    public BufferedGif generate(BufferedImage sourceImage, int color, Random random, RenderSession renderSession) {
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        BufferedGif gif = null;
        if (this.resizedGifs != null && !this.resizedGifs.isEmpty()) {
            ResizedGif randomResizedGif = this.resizedGifs.get(random.nextInt(this.resizedGifs.size()));
            // This can still yield null, in which case the configured frame count and plain source
            // frames are used.
            gif = randomResizedGif.getStorage().getDataByRaCWithPixels(width, height);
        }

        int framesCount;
        if (gif != null) {
            framesCount = gif.getFrames().size();
        } else {
            framesCount = this.framesCount;
        }

        double heightCenter = height / 2.0;

        List<Circle> circles = new ArrayList<>();
        // The main circle's radius is half the image height, so it covers the full height while
        // sliding left to right at mid-height. Width 200 over 20 frames moves the centre 10 per
        // frame, from x 0 to 190.
        if (this.glowingCircle.isMAIN_CIRCLE()) {
            double mainCircleStep = ((double) width / framesCount);
            double mainCircleOffsetX = 0;
            Location2D[] mainCirclePaths = new Location2D[framesCount];
            for (int i = 0; i < framesCount; i++) {
                mainCirclePaths[i] = new Location2D(mainCircleOffsetX, heightCenter);
                mainCircleOffsetX += mainCircleStep;
            }
            circles.add(new Circle(heightCenter, mainCirclePaths));
        }

        for (int i = 0; i < this.glowingCircle.getSMALL_CIRCLES_COUNT(); i++) {
            CubicCurve2D cubicCurve = createCubicCurve(random, width, height);

            double[] positions = new double[6];
            // Flattening with tolerance 0.1 turns the curve into straight segments; each frame
            // moves the circle to the next segment point.
            PathIterator pathIterator = cubicCurve.getPathIterator(null, 0.1);
            pathIterator.currentSegment(positions);
            Point2D.Double prev = new Point2D.Double(positions[0], positions[1]);
            pathIterator.next();

            // Because positions still holds the point read on the previous step, frame j gets the
            // j-th flattened point, starting at the curve's start. Once the iterator is exhausted,
            // every later frame repeats the last point used, so a short curve leaves the circle
            // parked.
            Location2D[] paths = new Location2D[framesCount];
            for (int j = 0; j < framesCount; j++) {
                if (pathIterator.isDone()) {
                    paths[j] = new Location2D((int) prev.x, (int) prev.y);
                    continue;
                }

                Point2D.Double point = new Point2D.Double(positions[0], positions[1]);
                int segmentType = pathIterator.currentSegment(positions);
                if (segmentType == PathIterator.SEG_MOVETO || segmentType == PathIterator.SEG_LINETO) {
                    paths[j] = new Location2D((int) point.x, (int) point.y);
                    prev = point;
                    pathIterator.next();
                } else {
                    paths[j] = new Location2D((int) prev.x, (int) prev.y);
                }
            }
            // Small circles get a radius of a quarter or a sixth of the height: height 120 gives
            // 30 or 20.
            double randomSize = heightCenter / (random.nextBoolean() ? 2.0 : 3.0);
            circles.add(new Circle(randomSize, paths));
        }

        // When true, every circle walks its path backwards, starting with the last frame's centre.
        boolean reverse = random.nextBoolean();

        List<BufferedImage> frames = new ArrayList<>();

        int animationXOffset = 0, animationYOffset = 0, animationIter = 1;
        // Each axis independently gets plus or minus its configured multiplication as the
        // per-frame shift.
        int animationXDirection = random.nextBoolean() ? this.imageOffset.getANIMATION_X_MULTIPLICATION() : -this.imageOffset.getANIMATION_X_MULTIPLICATION(), animationYDirection = random.nextBoolean() ? this.imageOffset.getANIMATION_Y_MULTIPLICATION() : -this.imageOffset.getANIMATION_Y_MULTIPLICATION();

        int[] shadowRawImage;
        // The shadow is either the configured background layers rendered once in the given colour,
        // or a flat array of the raw colour int. Either way it is reused for every frame and
        // indexed as y*width+x.
        if (this.shadowBackgroundLayers != null) {
            BufferedImage captchaBufferedImage = RenderLayer.renderCurrentLayers(new BufferedImage(width, height, sourceImage.getType()),
                    this.shadowBackgroundLayers, new Color(color), random, renderSession);
            shadowRawImage = ((DataBufferInt) captchaBufferedImage.getRaster().getDataBuffer()).getData();
        } else {
            int[] solidColor = new int[width * height];
            Arrays.fill(solidColor, color);
            shadowRawImage = solidColor;
        }
        int degrees = 0;

        for (int i = 0; i < framesCount; i++) {
            BufferedImage newFrame;
            if (gif != null) {
                // The source is drawn at the origin over the background frame with the same index.
                BufferedImage background = ImageUtils.copyImage(gif.getFrames().get(i));
                Graphics2D g2d = background.createGraphics();
                g2d.drawImage(sourceImage, 0, 0, null);
                g2d.dispose();
                newFrame = background;
            } else {
                newFrame = ImageUtils.copyImage(sourceImage);
            }
            // Rotation is a random walk: the frame is turned by the current angle, which then
            // moves by plus or minus RANDOM_ROTATION_DEGREES. With 5, the first frame is unrotated
            // and the second is at 5 or -5 degrees; zero disables rotation.
            int degreesChange = this.glowingCircle.getRANDOM_ROTATION_DEGREES();
            if (degreesChange != 0) {
                newFrame = ImageUtils.rotateImageByDegrees(newFrame, degrees);
                degrees = random.nextBoolean() ? degrees + degreesChange : degrees - degreesChange;
            }
            // The cast needs an int-packed raster; the masking and shift below index it as one int
            // per pixel.
            int[] destArray = ((DataBufferInt) newFrame.getRaster().getDataBuffer()).getData();

            if (this.imageOffset.isENABLED()) {
                // Pixels are read from a snapshot because the shift writes into the same array it
                // would otherwise still be reading.
                int[] copy = Arrays.copyOf(destArray, destArray.length);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        int xOffset = animationXOffset + x;

                        // A negative offset within one image width wraps to the far side: width
                        // 100 and offset -30 give column 70. The modulo below wraps positive
                        // overflow.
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
                        destArray[(localY * width) + localX] = copy[(y * width) + x];
                    }
                }
                // The counter starts at 1, and directions are redrawn on each frame where it
                // reaches ANIMATION_ITERATION_CHANGE, after which it restarts. With 3, new
                // directions are drawn on frames 2, 5, 8 and so on. The offset added on a frame is
                // used by the next frame.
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

            // Masking runs after the shift and rotation, so the circles stay fixed in image
            // coordinates. A pixel keeps the frame content if it lies on or inside any circle;
            // otherwise it takes the shadow pixel at the same index.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    boolean canSetPixel = true;
                    for (Circle circle : circles) {
                        if (circle.getPaths()[reverse ? framesCount - 1 - i : i].getDistanceBetweenLocation(x, y) <= circle.getRadius()) {
                            canSetPixel = false;
                            break;
                        }
                    }
                    if (canSetPixel) {
                        destArray[(y * width) + x] = shadowRawImage[(y * width) + x];
                    }
                }
            }
            frames.add(newFrame);
        }

        return new BufferedGif(frames);
    }

    /**
     * Builds a random path that runs either top to bottom or left to right. It starts in the first
     * tenth of that axis and ends between 80 and 90 percent of it, while both inner control points
     * lie anywhere in the image.
     */
    private static CubicCurve2D createCubicCurve(Random random, int width, int height) {
        CubicCurve2D cubicCurve;
        if (random.nextBoolean()) {
            cubicCurve = new CubicCurve2D.Double(
                    random.nextDouble() * width, random.nextDouble() * 0.1 * height,
                    random.nextDouble() * width, random.nextDouble() * height,
                    random.nextDouble() * width, random.nextDouble() * height,
                    random.nextDouble() * width, (0.8 + 0.1 * random.nextDouble()) * height
            );

        } else {
            cubicCurve = new CubicCurve2D.Double(
                    random.nextDouble() * 0.1 * width, random.nextDouble() * height,
                    random.nextDouble() * width, random.nextDouble() * height,
                    random.nextDouble() * width, random.nextDouble() * height,
                    (0.8 + 0.1 * random.nextDouble()) * width, random.nextDouble() * height
            );
        }
        return cubicCurve;
    }

    @Data
    @AllArgsConstructor
    private static class Location2D {
        private double x;
        private double y;

        /**
         * Euclidean distance from this centre to the given point.
         */
        public double getDistanceBetweenLocation(double x, double y) {
            double aVec = Math.pow(this.x - x, 2);
            double bVec = Math.pow(this.y - y, 2);

            return Math.sqrt(aVec + bVec);
        }

        public double getDistanceBetweenLocation(GlowingCircleGifGenerator.Location2D location2D) {
            return getDistanceBetweenLocation(location2D.getX(), location2D.getY());
        }
    }

    @Getter
    private static class Circle {

        private final double radius;
        private final Location2D[] paths;

        public Circle(double radius, Location2D[] paths) {
            this.radius = radius;
            this.paths = paths;
        }
    }

}
