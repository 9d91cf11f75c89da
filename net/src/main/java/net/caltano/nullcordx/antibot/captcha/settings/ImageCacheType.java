/*
 * Stores single captcha images as files and reloads them as TYPE_INT_ARGB images, with PNG, raw
 * binary or no caching selected by enum constant. Both loaders reject images wider than 128 pixels
 * per subLevel or taller than 128 per level, and both return an int-backed ARGB image so callers
 * can reach its pixel array directly. The binary layout is width, height, pixel count and the ARGB
 * ints, the same as one frame of the binary GIF cache without its index.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import io.netty.buffer.ByteBuf;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.utils.IOUtils;

public enum ImageCacheType {
    PNG {
        @Override
        public String getCacheFileName(int subLevel, int level, int hash) {
            return subLevel + "-" + level + "-" + hash + ".png";
        }

        @Override
        public BufferedImage loadImageFromCache(int subLevel, int level, File file) throws Exception {
            // With subLevel 1 the width limit is 128, so a 129-pixel-wide file fails before any
            // copy is made.
            final int widthMax = 128 * subLevel;
            final int heightMax = 128 * level;

            BufferedImage source = ImageIO.read(file);

            int w = source.getWidth();
            if(w > widthMax) {
                throw new IllegalStateException("Loaded image width is more then " + widthMax + ". We got " + w);
            }
            int h = source.getHeight();
            if(h > heightMax) {
                throw new IllegalStateException("Loaded image height is more then " + heightMax + ". We got " + h);
            }

            // Drawing the decoded PNG onto a fresh ARGB image gives a DataBufferInt raster
            // whatever pixel type the reader produced.
            BufferedImage captchaImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gg = captchaImage.createGraphics();
            gg.drawImage(source, 0, 0, null);
            gg.dispose();
            return captchaImage;
        }

        @Override
        public void saveImageToCache(BufferedImage image, File file) throws Exception {
            ImageIO.write(image, "png", file);
        }
    },
    BIN {
        @Override
        public String getCacheFileName(int subLevel, int level, int hash) {
            return subLevel + "-" + level + "-" + hash + ".bin";
        }

        @Override
        public BufferedImage loadImageFromCache(int subLevel, int level, File file) throws Exception {
            byte[] source = Files.readAllBytes(file.toPath());
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();

            try {
                buffer.writeBytes(source);
                // Bounds are checked as each header int is read, before the pixel array is
                // allocated.
                final int widthMax = 128 * subLevel;
                final int heightMax = 128 * level;

                int w = buffer.readInt();
                if(w > widthMax) {
                    throw new IllegalStateException("Loaded image width is more then " + widthMax + ". We got " + w);
                }
                int h = buffer.readInt();
                if(h > heightMax) {
                    throw new IllegalStateException("Loaded image height is more then " + heightMax + ". We got " + h);
                }
                int size = buffer.readInt();
                int[] captchaView = new int[size];
                for(int i = 0; i < captchaView.length; ++i) {
                    captchaView[i] = buffer.readInt();
                }
                // Leftover bytes are checked before the image is built, so a file with trailing
                // data is rejected rather than read in part.
                if(buffer.isReadable()) {
                    throw new IllegalStateException("Image larger than expected. Extra bytes: " + buffer.readableBytes());
                }

                BufferedImage captchaImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                int[] data = ((DataBufferInt) captchaImage.getRaster().getDataBuffer()).getData();
                // A stored pixel count above w*h makes arraycopy throw; a smaller one leaves the
                // remaining pixels at zero.
                System.arraycopy(captchaView, 0, data, 0, captchaView.length);

                return captchaImage;
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
        }

        @Override
        public void saveImageToCache(BufferedImage image, File file) throws Exception {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                // Writes width, height and pixel count before the pixels so the loader can check
                // bounds and size its array; a 2x2 image produces 12 + 16 = 28 bytes. The image
                // must be int-backed or the cast below throws.
                buffer.writeInt(image.getWidth());
                buffer.writeInt(image.getHeight());
                int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                buffer.writeInt(data.length);
                for(int d : data) {
                    buffer.writeInt(d);
                }
                try (BufferedOutputStream outputStream = new BufferedOutputStream(
                        java.nio.file.Files.newOutputStream(file.toPath()))) {
                    int len = buffer.readableBytes();
                    for (int i = 0; i < len; i++) {
                        outputStream.write(buffer.readByte());
                    }
                }
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
        }
    },
    /**
     * Turns caching off: null file name, null image on load and no write on save.
     */
    NONE {
        @Override
        public String getCacheFileName(int subLevel, int level, int hash) {
            return null;
        }

        @Override
        public BufferedImage loadImageFromCache(int subLevel, int level, File file) throws Exception {
            return null;
        }

        @Override
        public void saveImageToCache(BufferedImage image, File file) throws Exception {

        }
    };

    public abstract String getCacheFileName(int subLevel, int level, int hash);

    public abstract BufferedImage loadImageFromCache(int subLevel, int level, File file) throws Exception;

    public abstract void saveImageToCache(BufferedImage image, File file) throws Exception;

}
