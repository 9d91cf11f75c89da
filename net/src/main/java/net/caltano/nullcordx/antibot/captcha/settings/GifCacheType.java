/*
 * Caches captcha animations as files and restores them as lists of ARGB frames, choosing among raw
 * binary, compressed binary, GIF encoding or no caching per enum constant. The binary constants
 * share save and load, which lay frames out as ints in a heap ByteBuf, and the compressed constant
 * inserts IOUtils compression between that buffer and the file. The GIF constant uses a bundled
 * decoder and encoder instead. File names combine subLevel, level and hash, and the binary load
 * uses subLevel and level to bound frame dimensions.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.libs.gifdecoder.GifDecoder;
import net.caltano.nullcordx.libs.squareup.gifencoder.GifEncoder;
import net.caltano.nullcordx.libs.squareup.gifencoder.ImageOptions;
import net.caltano.nullcordx.utils.IOUtils;

public enum GifCacheType {
    BIN {
        @Override
        public String getCacheFileName(int subLevel, int level, int hash) {
            return subLevel + "-" + level + "-" + hash + ".bin";
        }

        @Override
        public BufferedGif loadGifFromCache(int subLevel, int level, File file) throws Exception {
            // The file bytes are copied into a heap buffer because load parses through ByteBuf
            // reads; the buffer is released even when parsing throws.
            byte[] source = Files.readAllBytes(file.toPath());
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                buffer.writeBytes(source);
                return load(buffer, subLevel, level);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
        }

        @Override
        public void saveGifToCache(BufferedGif bufferedGif, File file) throws Exception {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                save(buffer, bufferedGif);
                try (BufferedOutputStream outputStream = new BufferedOutputStream(
                        java.nio.file.Files.newOutputStream(file.toPath()))) {
                    // The length is read once before the loop because each readByte moves the
                    // reader index forward.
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
    BINZ {
        @Override
        public String getCacheFileName(int subLevel, int level, int hash) {
            return subLevel + "-" + level + "-" + hash + ".binz";
        }

        @Override
        public BufferedGif loadGifFromCache(int subLevel, int level, File file) throws Exception {
            byte[] source = Files.readAllBytes(file.toPath());

            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf uncompressed = null;
            try {
                buffer.writeBytes(source);
                // The compressed buffer is released before parsing, since only the decompressed
                // copy is needed afterwards.
                uncompressed = IOUtils.decompress(buffer);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
            // Null from decompress yields an empty animation instead of an error.
            if(uncompressed == null) return new BufferedGif(Collections.emptyList());
            try {
                return load(uncompressed, subLevel, level);
            } finally {
                CachedPacket.releaseByteBufSafe(uncompressed);
            }
        }

        @Override
        public void saveGifToCache(BufferedGif bufferedGif, File file) throws Exception {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf uncompressed = null;
            try {
                save(buffer, bufferedGif);
                uncompressed = IOUtils.compress(buffer);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
            // If compression returns null no file is written at all.
            if(uncompressed == null) return;

            try (BufferedOutputStream outputStream = new BufferedOutputStream(
                    java.nio.file.Files.newOutputStream(file.toPath()))) {
                int len = uncompressed.readableBytes();
                for (int i = 0; i < len; i++) {
                    outputStream.write(uncompressed.readByte());
                }
            } finally {
                CachedPacket.releaseByteBufSafe(uncompressed);
            }
        }
    },
    GIF {
        @Override
        public String getCacheFileName(int subLevel, int level, int hash) {
            return subLevel + "-" + level + "-" + hash + ".gif";
        }

        @Override
        public BufferedGif loadGifFromCache(int subLevel, int level, File file) throws Exception {
            GifDecoder d = new GifDecoder();
            List<BufferedImage> frames = new ArrayList<>();
            int status = d.read(file);
            // 0 means the decoder read the file successfully
            if(status == 0) {
                int counter = d.getFrameCount();
                for(int i = 0; i < counter; ++i) {
                    frames.add(d.getFrame(i));
                }
            }
            // A failed read or a file with no frames both come back as an empty animation rather
            // than null.
            if(frames.isEmpty()) return new BufferedGif(Collections.emptyList());
            return new BufferedGif(frames);
        }

        @Override
        public void saveGifToCache(BufferedGif bufferedGif, File file) throws Exception {
            List<BufferedImage> bufferedImageList = bufferedGif.getFrames();

            // Every frame is encoded with the first frame's width and height, so the list must be
            // non-empty and the frames should share one size.
            BufferedImage first = bufferedImageList.get(0);
            final int w = first.getWidth();
            final int h = first.getHeight();

            try (BufferedOutputStream outputStream = new BufferedOutputStream(
                    java.nio.file.Files.newOutputStream(file.toPath()))) {
                ImageOptions options = new ImageOptions();
                GifEncoder gifEncoder = new GifEncoder(outputStream, w, h, 0);
                for (BufferedImage image : bufferedImageList) {
                    // The cast requires int-backed rasters such as TYPE_INT_ARGB; other image
                    // types throw ClassCastException here.
                    int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                    gifEncoder.addImage(data, w, options);
                }
                gifEncoder.finishEncoding();
            }
        }
    },
    /**
     * Disables caching: null file name, null on load and nothing saved, so callers must handle
     * null.
     */
    NONE {
        @Override
        public String getCacheFileName(int subLevel, int level, int hash) {
            return null;
        }

        @Override
        public BufferedGif loadGifFromCache(int subLevel, int level, File file) throws Exception {
            return null;
        }

        @Override
        public void saveGifToCache(BufferedGif bufferedGif, File file) throws Exception {

        }
    };

    public abstract String getCacheFileName(int subLevel, int level, int hash);

    public abstract BufferedGif loadGifFromCache(int subLevel, int level, File file) throws Exception;

    public abstract void saveGifToCache(BufferedGif bufferedGif, File file) throws Exception;

    /**
     * Parses the frame count, then per frame an index, width, height, pixel count and that many
     * ARGB ints. Width is capped at 128 pixels per subLevel and height at 128 per level, so with
     * subLevel 2 and level 1 a 256x128 frame loads but a 257-wide one is rejected before its
     * pixels are read.
     */
    private static BufferedGif load(ByteBuf buffer, int subLevel, int level) {
        List<BufferedImage> bufferedImageList = new ArrayList<>();

        int frameC = buffer.readInt();
        for(int i = 0; i < frameC; ++i) {
            // frame index, not needed for loading
            buffer.readInt();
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
            int[] source = new int[size];
            for(int j = 0; j < source.length; ++j) {
                source[j] = buffer.readInt();
            }

            // Pixels fill the new image's backing array from index 0; a stored count larger than
            // w*h makes arraycopy throw, while a smaller one leaves the trailing pixels at zero,
            // which is transparent.
            BufferedImage subImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] data = ((DataBufferInt) subImage.getRaster().getDataBuffer()).getData();
            System.arraycopy(source, 0, data, 0, source.length);

            bufferedImageList.add(subImage);
        }

        // Trailing bytes mean the file does not match the layout, so the load fails instead of
        // ignoring them.
        if(buffer.isReadable()) {
            throw new IllegalStateException("Gif larger than expected. Extra bytes: " + buffer.readableBytes());
        }

        return new BufferedGif(bufferedImageList);
    }

    /**
     * Writes the layout load expects, storing each frame's position as an index that load skips;
     * every frame must have an int-backed raster. A single 2x2 frame takes 4 + 4 + 4 + 4 + 4 + 16
     * = 36 bytes.
     */
    public static void save(ByteBuf out, BufferedGif bufferedGif) {
        List<BufferedImage> frames = bufferedGif.getFrames();
        out.writeInt(frames.size());
        for(int i = 0; i < frames.size(); i++) {
            out.writeInt(i);
            BufferedImage image = frames.get(i);
            out.writeInt(image.getWidth());
            out.writeInt(image.getHeight());
            int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            out.writeInt(data.length);
            for(int d : data) {
                out.writeInt(d);
            }
        }
    }

}
