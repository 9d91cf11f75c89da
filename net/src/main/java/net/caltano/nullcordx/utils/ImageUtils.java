/*
 * Java 2D image helpers: cutting an image into equal tiles and reassembling them, rotating,
 * deep-copying int-backed images, resizing to exact dimensions through imgscalr, and overlaying
 * raw pixel arrays. Tiles are listed row by row from the top, and restoreSplitImage expects that
 * same order.
 */
package net.caltano.nullcordx.utils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.List;

import net.caltano.nullcordx.libs.imgscalr.Scalr;

public final class ImageUtils {
    public static BufferedImage[] splitImage(BufferedImage image, int rows, int columns) {
        // Width is divided by rows and height by columns, with remainders dropped; e.g. 257x128
        // with rows 2 and columns 1 gives two 128x128 tiles and loses the last pixel column.
        int chunkWidth = image.getWidth() / rows;
        int chunkHeight = image.getHeight() / columns;
        int count = 0;
        int chunks = columns * rows;
        BufferedImage[] images = new BufferedImage[chunks];
        // x walks tile rows from the top and y walks across each row, so a tile's index is x *
        // rows + y.
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                BufferedImage chunk = new BufferedImage(chunkWidth, chunkHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gr = chunk.createGraphics();
                //noinspection SuspiciousNameCombination
                gr.drawImage(image, 0, 0, chunkWidth, chunkHeight, chunkWidth * y, chunkHeight * x, chunkWidth * y + chunkWidth, chunkHeight * x + chunkHeight, null);
                gr.dispose();
                images[count] = chunk;
                count++;
            }
        }
        return images;
    }

    public static BufferedImage restoreSplitImage(List<BufferedImage> split, int rows, int columns) {
        // All tile sizes come from the first tile. The list must be non-empty, hold at least
        // rows*columns equal-sized tiles, and be ordered as splitImage returns them.
        BufferedImage firstChunk = split.get(0);
        int chunkWidth = firstChunk.getWidth();
        int chunkHeight = firstChunk.getHeight();
        int imageWidth = chunkWidth * rows;
        int imageHeight = chunkHeight * columns;

        BufferedImage newImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

        int chunkIndex = 0;
        for (int y = 0; y < columns; y++) {
            for (int x = 0; x < rows; x++) {
                BufferedImage chunk = split.get(chunkIndex);
                Graphics2D gr = newImage.createGraphics();
                gr.drawImage(chunk, chunkWidth * x, chunkHeight * y, null);
                gr.dispose();
                chunkIndex++;
            }
        }

        return newImage;
    }

    public static BufferedImage rotateImageByDegrees(BufferedImage img, int degrees) {
        // Keeps the original size and type, so parts rotated outside the bounds are clipped.
        BufferedImage newImage = new BufferedImage(
                img.getWidth(),
                img.getHeight(),
                img.getType());
        doImageRotation(img, newImage, degrees);
        return newImage;
    }

    private static void doImageRotation(BufferedImage img, BufferedImage newImage, int degrees) {
        int width = img.getWidth();
        int height = img.getHeight();
        Graphics2D g2 = newImage.createGraphics();
        // Rotates about the center, e.g. (50.0, 25.0) for a 100x50 image.
        g2.rotate(Math.toRadians(degrees),
                (double) width / 2,
                (double) height / 2);
        g2.drawImage(img, null, 0, 0);
        g2.dispose();
    }

    public static BufferedImage copyImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        // Both rasters must be int-backed, such as TYPE_INT_ARGB, or this cast throws
        // ClassCastException.
        int[] destArray = ((DataBufferInt) copy.getRaster().getDataBuffer()).getData();
        int[] srcArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        doCopy(srcArray, destArray);
        return copy;
    }

    private static void doCopy(int[] src, int[] dest) {
        System.arraycopy(src, 0, dest, 0, src.length);
    }

    public static BufferedImage resizeImage(BufferedImage image, int width, int height, Scalr.Method method) {
        // Redraws into TYPE_INT_ARGB at the original size; that image is returned as is when the
        // size already matches.
        BufferedImage resizedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resizedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        if (resizedImage.getWidth() == width && resizedImage.getHeight() == height) {
            return resizedImage;
        }
        // FIT_EXACT scales to exactly width by height, ignoring aspect ratio, and the result is
        // copied into a new image.
        return copyImage(Scalr.resize(resizedImage, method, Scalr.Mode.FIT_EXACT, width, height));
    }

    public static void drawRawNewImageToOld(int width, int height, int[] image, int[] newImage, boolean ignoreTransparent) {
        // Arrays are row-major with width entries per row; here y is the column and x the row.
        for (int y = 0; y < width; y++)
            for (int x = 0; x < height; x++) {
                int newPixel = newImage[x * width + y];
                // A zero pixel in newImage is never drawn. With ignoreTransparent, only nonzero
                // pixels of image are overwritten; e.g. image 0 and newPixel 0xFF00FF00 is written
                // only when the flag is false.
                if (newPixel != 0) {
                    if (!ignoreTransparent) image[x * width + y] = newPixel;
                    else {
                        int pixel = image[x * width + y];
                        if (pixel != 0) image[x * width + y] = newPixel;
                    }
                }
            }
    }

    private ImageUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
