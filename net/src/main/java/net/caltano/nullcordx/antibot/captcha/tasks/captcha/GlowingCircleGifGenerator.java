/*
 * Builds an animated captcha in which the source image shows only inside moving circles, and every
 * other pixel is painted with the given color. generate may pick a background GIF stored for the
 * source's width and height, and takes the frame count from it or from GlowingCircleData. It then
 * plans one center per frame for each circle: a horizontal sweep for the main circle and a
 * flattened random cubic curve for the others. Each frame is then rendered as background plus
 * source, an optional wrapping pixel shift, and finally the circle mask.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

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
import lombok.Value;
import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.GifListData;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.utils.ImageUtils;

public class GlowingCircleGifGenerator implements GifGenerator {

    /**
     * May be null; generate then skips the background lookup and uses the configured frame count.
     */
    private final PerRaCStorage<GifListData> gifs;
    private final GlowingCircleData glowingCircleData;

    @Override
    public BufferedGif generate(BufferedImage sourceImage, int color, Random random) {
        int width = sourceImage.getWidth(),
            height = sourceImage.getHeight();

        BufferedGif gif = null;
        if(gifs != null)
        {
            // Backgrounds are looked up by the source's pixel width and height; a missing entry or
            // an empty list leaves gif null, so frames become plain copies of the source.
            GifListData gifListData = gifs.getDataByRaCWithPixels(width, height);
            if(gifListData != null)
            {
                List<BufferedGif> gifs = gifListData.getGifs();
                if(!gifs.isEmpty())
                    gif = gifs.get(random.nextInt(gifs.size()));
            }
        }

        int framesCount;
        // A chosen background dictates the frame count, since frame i of the result is drawn onto
        // frame i of the background.
        if(gif != null)
            framesCount = gif.getFrames().size();
        else
            framesCount = glowingCircleData.getFramesCount();

        double heightCenter = height / 2.0;

        List<Circle> circles = new ArrayList<>();
        if(glowingCircleData.isMainCircle())
        {
            // The main circle's radius is half the height and its center moves right one step per
            // frame; e.g. width 200 and 20 frames give step 10 and centers x = 0, 10, ..., 190.
            double mainCircleStep = 1.0 * width / framesCount,
                mainCircleOffsetX = 0;
            Location2D[] mainCirclePaths = new Location2D[framesCount];
            for(int i = 0; i < framesCount; i++)
            {
                mainCirclePaths[i] = new Location2D(mainCircleOffsetX, heightCenter);
                mainCircleOffsetX += mainCircleStep;
            }
            circles.add(new Circle(heightCenter, mainCirclePaths));
        }
        for(int i = 0; i < glowingCircleData.getOtherCirclesCount(); i++)
        {
            CubicCurve2D cubicCurve = createCubicCurve(random, width, height);
            double[] positions = new double[6];
            // Flattening with tolerance 0.1 turns the curve into line vertices; the first
            // currentSegment yields the MOVETO start point, which seeds prev.
            PathIterator pathIterator = cubicCurve.getPathIterator(null, 0.1);
            pathIterator.currentSegment(positions);
            Point2D.Double prev = new Point2D.Double(positions[0], positions[1]);
            pathIterator.next();
            Location2D[] paths = new Location2D[framesCount];
            // Frame j takes vertex j, truncated to int; once the iterator is exhausted, or on any
            // other segment type, the circle stays where it last was, so a short curve ends with a
            // stationary circle.
            for(int j = 0; j < framesCount; j++)
            {
                if(pathIterator.isDone())
                {
                    paths[j] = new Location2D((int) prev.x, (int) prev.y);
                }
                else
                {
                    Point2D.Double point = new Point2D.Double(positions[0], positions[1]);
                    int segmentType = pathIterator.currentSegment(positions);
                    if(segmentType == PathIterator.SEG_MOVETO || segmentType == PathIterator.SEG_LINETO)
                    {
                        paths[j] = new Location2D((int) point.x, (int) point.y);
                        prev = point;
                        pathIterator.next();
                    }
                    else
                    {
                        paths[j] = new Location2D((int) prev.x, (int) prev.y);
                    }
                }
            }
            // Extra circles get radius height/4 or height/6; e.g. height 120 gives 30 or 20.
            double randomSize = heightCenter / (random.nextBoolean() ? 2.0 : 3.0);
            circles.add(new Circle(randomSize, paths));
        }

        // Drawn once per GIF: when true, every circle walks its path from the last entry back to
        // the first.
        boolean reverse = random.nextBoolean();

        List<BufferedImage> frames = new ArrayList<>();
        int   animationXOffset = 0,
              animationYOffset = 0,
              animationIter = 1;
        // Each step is plus or minus the configured multiplication, with the x and y signs drawn
        // independently.
        int animationXDirection = random.nextBoolean() ? glowingCircleData.getAnimationXMultiplication() : -glowingCircleData.getAnimationXMultiplication(),
            animationYDirection = random.nextBoolean() ? glowingCircleData.getAnimationYMultiplication() : -glowingCircleData.getAnimationYMultiplication();
        for(int i = 0; i < framesCount; i++)
        {
            BufferedImage newFrame;
            if(gif != null)
            {
                BufferedImage background = ImageUtils.copyImage(gif.getFrames().get(i));
                final Graphics2D g2d = background.createGraphics();
                g2d.drawImage(sourceImage, 0, 0, null);
                g2d.dispose();
                newFrame = background;
            }
            else
            {
                newFrame = ImageUtils.copyImage(sourceImage);
            }
            // Pixels are edited in the raster's int array directly, so the frame must be backed by
            // a DataBufferInt or this cast throws ClassCastException.
            int[] destArray = ((DataBufferInt) newFrame.getRaster().getDataBuffer()).getData();

            if(glowingCircleData.isImageOffset())
            {
                // shift the frame by the current animation offset, wrapping around the edges
                int[] copy = Arrays.copyOf(destArray, destArray.length);
                // Each pixel (x, y) of the snapshot lands at (x + x offset, y + y offset), wrapped
                // into the frame; the snapshot is needed because destArray is overwritten while it
                // is read.
                for(int x = 0; x < width; x++)
                    for(int y = 0; y < height; y++)
                    {
                        int xOffset = animationXOffset + x;
                        // Negative offsets are folded before the modulo below: with width 100, an
                        // x offset of -3 becomes 97, while a positive offset such as 130 is
                        // reduced by the % to 30.
                        if(xOffset < 0)
                        {
                            int val = Math.abs(xOffset);
                            if(val < width)
                                xOffset = width - val;
                            else
                                xOffset = val - width;
                        }
                        int yOffset = animationYOffset + y;
                        if(yOffset < 0)
                        {
                            int val = Math.abs(yOffset);
                            if(val < height)
                                yOffset = height - val;
                            else
                                yOffset = val - height;
                        }
                        int localX = (xOffset % width);
                        int localY = (yOffset % height);
                        destArray[localY * width + localX] = copy[y * width + x];
                    }
                // The counter starts at 1 and the directions are redrawn each time it reaches
                // animationIterChange. The offset itself keeps accumulating, so frame 0 is never
                // shifted and frame i is shifted by the sum of the earlier steps.
                if(animationIter >= glowingCircleData.getAnimationIterChange())
                {
                    animationIter = 1;
                    animationXDirection = random.nextBoolean() ? glowingCircleData.getAnimationXMultiplication() : -glowingCircleData.getAnimationXMultiplication();
                    animationYDirection = random.nextBoolean() ? glowingCircleData.getAnimationYMultiplication() : -glowingCircleData.getAnimationYMultiplication();
                }
                else {
                    animationIter++;
                }
                animationXOffset += animationXDirection;
                animationYOffset += animationYDirection;
            }
            // Masking runs after the shift, so the circles stay at their planned positions while
            // the picture beneath them moves. A pixel keeps its content if it lies within the
            // radius of any circle's center for this frame; otherwise it is set to color.
            for(int x = 0; x < width; x++)
                for(int y = 0; y < height; y++)
                {
                    boolean canSetPixel = true;
                    for(Circle circle : circles)
                    {
                        // Frame i uses path index i, or framesCount - 1 - i when reversed; a pixel
                        // exactly on the radius counts as inside.
                        if(circle.getPaths()[reverse ? framesCount - 1 - i : i].getDistanceBetweenLocation(x, y) <= circle.getRadius())
                        {
                            canSetPixel = false;
                            break;
                        }
                    }
                    if(canSetPixel)
                    {
                        destArray[y * width + x] = color;
                    }
                }

            frames.add(newFrame);
        }

        return new BufferedGif(frames);
    }

    private static CubicCurve2D createCubicCurve(Random random, int width, int height)
    {
        CubicCurve2D cubicCurve;
        // Picks either a top-to-bottom curve, starting in the top 10% of the height and ending
        // between 80% and 90% of it, or a left-to-right curve with the same bands on the width;
        // both control points may lie anywhere in the image.
        if(random.nextBoolean())
            cubicCurve = new CubicCurve2D.Double(
                random.nextDouble() * width, random.nextDouble() * 0.1 * height,
                random.nextDouble() * width, random.nextDouble() * height,
                random.nextDouble() * width, random.nextDouble() * height,
                random.nextDouble() * width, (0.8 + 0.1 * random.nextDouble()) * height
            );
        else
            cubicCurve = new CubicCurve2D.Double(
                random.nextDouble() * 0.1 * width, random.nextDouble() * height,
                random.nextDouble() * width, random.nextDouble() * height,
                random.nextDouble() * width, random.nextDouble() * height,
                (0.8 + 0.1 * random.nextDouble()) * width, random.nextDouble() * height
            );
        return cubicCurve;
    }

    /**
     * glowingCircleData must be non-null because generate reads it unconditionally; gifs may be
     * null.
     */
    public GlowingCircleGifGenerator(PerRaCStorage<GifListData> gifs, GlowingCircleData glowingCircleData) {
        this.gifs = gifs;
        this.glowingCircleData = glowingCircleData;
    }

    @Value
    public static class GlowingCircleData
    {
        boolean mainCircle;
        int framesCount, otherCirclesCount;
        boolean imageOffset;
        int animationXMultiplication, animationYMultiplication;
        int animationIterChange;

        /**
         * Constructs a new GlowingCircleData with the specified parameters.
         *
         * @param mainCircle indicates whether the main circle should be drawn
         * @param framesCount specifies the total number of frames to generate for the animation
         * @param otherCirclesCount specifies how many additional small circles should be drawn
         * @param imageOffset determines whether the image should be offset during animation
         * @param animationXMultiplication multiplier for horizontal movement of the animation
         * @param animationYMultiplication multiplier for vertical movement of the animation
         * @param animationIterChange determines how often the offset values change during animation
         */
        public GlowingCircleData(boolean mainCircle, int framesCount, int otherCirclesCount, boolean imageOffset, int animationXMultiplication, int animationYMultiplication, int animationIterChange) {
            this.mainCircle = mainCircle;
            this.framesCount = framesCount;
            this.otherCirclesCount = otherCirclesCount;
            this.imageOffset = imageOffset;
            this.animationXMultiplication = animationXMultiplication;
            this.animationYMultiplication = animationYMultiplication;
            this.animationIterChange = animationIterChange;
        }
    }

    @Data
    @AllArgsConstructor
    private static class Location2D
    {
        private double x, y;

        /**
         * Euclidean distance from this location to (x, y); the circle mask compares it against a
         * radius.
         */
        public double getDistanceBetweenLocation(double x, double y)
        {
            double aVec = Math.pow(this.x - x, 2),
                   bVec = Math.pow(this.y - y, 2);
            return Math.sqrt(aVec + bVec);
        }

        public double getDistanceBetweenLocation(Location2D location2D)
        {
            return getDistanceBetweenLocation(location2D.getX(), location2D.getY());
        }
    }

    /**
     * Pairs a radius with one center per frame; paths always has as many entries as the GIF being
     * built has frames.
     */
    @Getter
    @AllArgsConstructor
    private static class Circle
    {
        private final double radius;
        private final Location2D[] paths;
    }
}
