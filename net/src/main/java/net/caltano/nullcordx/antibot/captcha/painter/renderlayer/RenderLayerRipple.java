/*
 * Distorts an image with two sine waves. Each column is cyclically shifted up or down, then each
 * row of the result is shifted left or right, wrapping at the edges. lazyLoad must run first to
 * build the two AxisConfig objects, and until then drawLayer returns its input unchanged.
 * calcDeltaArray turns an AxisConfig into one rounded pixel offset per column or row, drawing a
 * new phase and wave length from the supplied Random on every draw. The constructor's width and
 * height serve only as divisors for the wave heights.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

/**
     * render layer where image is moved in up-down direction and left-right direction on every line
     */
    public class RenderLayerRipple extends AbstractRenderLayer {
        /**
         * Divisor of the image height for the horizontal wave's amplitude; e.g. image height 128
         * with width 32 gives offsets of up to 4 pixels.
         */
        private final double width;
        /**
         * Divisor of the image width for the vertical wave's amplitude.
         */
        private final double height;
        private AxisConfig vertical;
        private AxisConfig horizontal;

        /**
         * Set once lazyLoad has built both configs, so later calls keep the first ones.
         */
        private boolean lazyLoaded = false;

        @Override
        public BufferedImage drawLayer(BufferedImage image, Color color, Random random, RenderSession renderSession) {

            if (vertical == null || horizontal == null) {
                return image;
            }
            // These locals shadow the fields: they hold the image's pixel size, not the amplitude
            // divisors. Both images must be backed by DataBufferInt, or the casts below throw
            // ClassCastException.
            final int width = image.getWidth();
            final int height = image.getHeight();
            final BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // verticalDelta holds one offset per column and horizontalDelta one per row, each with
            // its own random phase and length.
            final int[] verticalDelta = calcDeltaArray(vertical, width, random);
            final int[] horizontalDelta = calcDeltaArray(horizontal, height, random);
            final int[] destArray = ((DataBufferInt) dest.getRaster().getDataBuffer()).getData();
            final int[] srcArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            // Each pixel goes through a cyclic shift within its column and then within its row, so
            // every destination pixel receives exactly one source pixel. Adding height or width
            // before % keeps the index non-negative as long as an offset is not below minus the
            // image size; e.g. height 10, y 1 and offset -3 give (1 - 3 + 10) % 10 = 8.
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) {
                final int ny = (y + verticalDelta[x] + height) % height;
                // The row shift is looked up by the destination row ny, not by the source row y.
                final int nx = (x + horizontalDelta[ny] + width) % width;
                destArray[ny * width + nx] = srcArray[y * width + x];
            }
            return dest;
        }

        @Override
        public void lazyLoad(ForkJoinPool executor) {
            if(lazyLoaded) {
                return;
            }
            // The vertical wave gets a phase in [0, 2π) and covers [π, 3π) across the width. The
            // horizontal wave covers [2π, 4π) across the height. The executor is not used.
            vertical = new AxisConfig(
                    rnd -> rnd.nextDouble() * 2D * Math.PI,
                    rnd -> (1D + rnd.nextDouble() * 2D) * Math.PI,
                    size -> size / height
            );
            horizontal = new AxisConfig(
                    rnd -> rnd.nextDouble() * 2D * Math.PI,
                    rnd -> (2D + rnd.nextDouble() * 2D) * Math.PI,
                    size -> size / width
            );
            lazyLoaded = true;
        }

        protected int[] calcDeltaArray(AxisConfig axisConfig, int num, Random random) {
            final int[] delta = new int[num];
                /*
                here:
                start -> phase offset of the sine
                length -> total angle covered along the axis
                amplitude -> wave height
                 */
            final double start = axisConfig.getStart(random);
            // period is the angle step between neighbouring entries; e.g. num 4, start 0, length
            // 2π and amplitude 3 give steps of π/2 and offsets 0, 3, 0, -3.
            final double period = axisConfig.getLength(random) / num;
            final double amplitude = axisConfig.getAmplitude().createValue(num);
            for (int i = 0; i < num; i++) {
                delta[i] = (int) Math.round(amplitude * Math.sin(start + i * period));
            }
            return delta;
        }

        public RenderLayerRipple(String name, double width, double height) {
            super(name);
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "RenderLayerRipple(" +
                    "width=" + width +
                    ", height=" + height +
                    ", vertical=" + vertical +
                    ", horizontal=" + horizontal + ")";
        }

        /**
         * Holds three generators: the start phase and total angle are drawn from a Random, and the
         * amplitude is computed from the axis length in pixels.
         */
        public static class AxisConfig {
            private final AxisConfigHolder start;
            private final AxisConfigHolder length;
            private final AmplitudeConfigHolder amplitude;

            public AxisConfig(AxisConfigHolder start, AxisConfigHolder length, AmplitudeConfigHolder amplitude) {
                this.start = start;
                this.length = length;
                this.amplitude = amplitude;
            }

            public double getStart(Random random) {
                return normalize(start.createValue(random), 2);
            }

            public double getLength(Random random) {
                return normalize(length.createValue(random), 4);
            }

            /**
             * Folds the absolute value into [0, multi·π); e.g. a = -5π with multi 4 gives 5π - 4π
             * = π.
             */
            private double normalize(double a, int multi) {
                final double piMulti = multi * Math.PI;
                a = Math.abs(a);
                final double d = Math.floor(a / piMulti);
                return a - (d * piMulti);
            }


            @Override
            public String toString() {
                return "RenderLayerRipple.AxisConfig(" +
                        "start=" + start +
                        ", length=" + length +
                        ", amplitude=" + getAmplitude() + ")";
            }

            public interface AxisConfigHolder {
                double createValue(Random random);
            }

            public interface AmplitudeConfigHolder {
                double createValue(int size);
            }


            public AmplitudeConfigHolder getAmplitude() {
                return amplitude;
            }
        }
    }
