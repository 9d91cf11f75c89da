/*
 * Draws a configured number of random cubic curves in one color onto a transparent scratch image,
 * then merges that image into the layer's input. drawLayer calls drawCurves, which clears an ARGB
 * image and calls addCurve once per curve. addCurve picks a vertical or horizontal orientation,
 * builds a CubicCurve2D from random points, flattens it and strokes each resulting segment. Stroke
 * width, cap and join come from the constructor, and the two nested enums map cap and join choices
 * onto BasicStroke constants. The input image is changed in place and returned.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.utils.ImageUtils;

public class RenderLayerCurve extends AbstractRenderLayer {
    private final int count;
    private final float size;
    /**
     * Fraction of the height (or width) that bounds where a curve starts, and also the width of
     * the band where it ends; see addCurve.
     */
    private final double firstOffset;
    /**
     * Fraction of the height (or width) at which the band for a curve's end point begins.
     */
    private final double secondOffset;
    private final CapType capType;
    private final JoinType joinType;

    public RenderLayerCurve(String name, int count, float size, double firstOffset, double secondOffset, CapType capType, JoinType joinType) {
        super(name);
        this.count = count;
        this.size = size;
        this.firstOffset = firstOffset;
        this.secondOffset = secondOffset;
        this.capType = capType;
        this.joinType = joinType;
    }

    @Override
    public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage newImage = this.drawCurves(width, height, color, random);
        // Both rasters are read as int arrays, so the input must be backed by a DataBufferInt,
        // such as TYPE_INT_ARGB, or the cast throws ClassCastException; the scratch image always
        // is.
        int[] destArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] srcArray = ((DataBufferInt) newImage.getRaster().getDataBuffer()).getData();

        // The merge writes into the input's own pixel array, so the curves land in image itself
        // and the same object is returned.
        ImageUtils.drawRawNewImageToOld(width, height, destArray, srcArray, false);

        return image;
    }

    public BufferedImage drawCurves(int width, int height, Color color, Random rnd) {
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bufferedImage.createGraphics();

        // Clear resets every pixel to fully transparent; Src then makes later drawing overwrite
        // pixels, alpha included, instead of blending with what is already there.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, width, height);
        g2.setComposite(AlphaComposite.Src);

        g2.setColor(color);

        for (int i = 1; i <= this.count; i++) {
            // The width is scaled each pass by a width-dependent factor from MapCanvasConstants;
            // all curves draw from the same Random, so a seeded Random repeats the same curves.
            addCurve(width, height, g2, this.size * MapCanvasConstants.calculateSizeModification(width), this.firstOffset, this.secondOffset, capType, joinType, rnd);
        }

        g2.dispose();
        return bufferedImage;
    }

    private static void addCurve(int width, int height, Graphics2D graphics, float size, double firstOffset, double secondOffset, CapType capType, JoinType joinType, Random rnd) {
        // BasicStroke rejects negative widths, and a zero width would be barely visible, so such
        // sizes fall back to 1.
        if (size <= 0.0f)
            size = 1.0f;

        CubicCurve2D cubicCurve;
        // A coin flip picks the orientation. In this branch, with firstOffset 0.2, secondOffset
        // 0.8 and height 128, the start y lies in [0, 25.6) and the end y in [102.4, 128), so the
        // curve crosses the image top to bottom. The other branch does the same along x.
        if (rnd.nextBoolean()) {
            cubicCurve = new CubicCurve2D.Double(
                    rnd.nextDouble() * width, rnd.nextDouble() * firstOffset * height,
                    rnd.nextDouble() * width, rnd.nextDouble() * height,
                    rnd.nextDouble() * width, rnd.nextDouble() * height,
                    rnd.nextDouble() * width, (secondOffset + firstOffset * rnd.nextDouble()) * height
            );
        } else {
            cubicCurve = new CubicCurve2D.Double(
                    rnd.nextDouble() * firstOffset * width, rnd.nextDouble() * height,
                    rnd.nextDouble() * width, rnd.nextDouble() * height,
                    rnd.nextDouble() * width, rnd.nextDouble() * height,
                    (secondOffset + firstOffset * rnd.nextDouble()) * width, rnd.nextDouble() * height
            );
        }

        double[] positions = new double[6];
        // Flattening with tolerance 0.1 turns the curve into short straight segments; the first
        // one is the SEG_MOVETO to the start point, which seeds prev.
        PathIterator pathIterator = cubicCurve.getPathIterator(null, 0.1);
        pathIterator.currentSegment(positions);
        Point2D.Double prev = new Point2D.Double(positions[0], positions[1]);

        // Skips the start point already held in prev, so the loop draws only segments that end at
        // later points.
        pathIterator.next();
        graphics.setStroke(new BasicStroke(size, capType.getValue(), joinType.getValue()));

        while (!pathIterator.isDone()) {
            int segmentType = pathIterator.currentSegment(positions);
            if (segmentType == PathIterator.SEG_MOVETO ||
                    segmentType == PathIterator.SEG_LINETO) {
                Point2D.Double point = new Point2D.Double(positions[0], positions[1]);

                // Coordinates are truncated to int, so each segment can sit up to one pixel off
                // the true curve.
                graphics.drawLine(
                        (int) prev.x, (int) prev.y,
                        (int) point.x, (int) point.y
                );

                prev = point;
            }
            pathIterator.next();
        }
    }

    @Override
    public String toString() {
        return "RenderLayerCurve(" +
                "count=" + count +
                ", size=" + size +
                ", firstOffset=" + firstOffset +
                ", secondOffset=" + secondOffset +
                ", capType=" + capType +
                ", joinType=" + joinType +
                ')';
    }

    /**
     * Maps a join choice onto the BasicStroke JOIN_ constant used for the stroke in addCurve.
     */
    public enum JoinType {
        MITER(BasicStroke.JOIN_MITER),
        ROUND(BasicStroke.JOIN_ROUND),
        BEVEL(BasicStroke.JOIN_BEVEL);

        JoinType(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return "RenderLayerCurve.JoinType." + this.name() + "(value=" + this.getValue() + ")";
        }
    }

    /**
     * Maps a cap choice onto the BasicStroke CAP_ constant used for the stroke in addCurve.
     */
    public enum CapType {
        BUTT(BasicStroke.CAP_BUTT),
        ROUND(BasicStroke.CAP_ROUND),
        SQUARE(BasicStroke.CAP_SQUARE);

        CapType(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return "RenderLayerCurve.CapType." + this.name() + "(value=" + this.getValue() + ")";
        }
    }
}
