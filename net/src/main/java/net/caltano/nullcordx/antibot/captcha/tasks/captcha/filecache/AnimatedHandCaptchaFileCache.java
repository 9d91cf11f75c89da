/*
 * Persists one animated hand captcha (its answer plus an ordered list of map-data frames) to a
 * single file, and restores it into a captcha holder. Each constant picks a storage format: BINZ
 * compresses the serialized bytes, BIN writes them raw, and NONE does nothing. Both real formats
 * share the private save and load helpers, so the byte layout is defined in one place, and load
 * must read fields in exactly the order save writes them. Buffers come from the allocator chosen
 * by settings and are released in finally blocks.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache;

import io.netty.buffer.ByteBuf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesImpl;
import net.caltano.nullcordx.utils.IOUtils;

public enum AnimatedHandCaptchaFileCache implements CaptchaFileCacheType<CachedFramesImpl<CachedMapDataPacket>> {

    /**
     * Compressed format: serialize into a heap buffer, compress it, then write the compressed
     * bytes to the file.
     */
    BINZ {
        @Override
        public String getCacheName() {
            return "animated_hand_captcha.binz";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;
            try {
                save(answer, readyPacket, buffer);
                // The uncompressed buffer is released in finally whether or not compression
                // succeeds, so only the compressed copy outlives this block.
                out = IOUtils.compress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
            // A null result from compression returns without error and leaves the file untouched.
            if (out == null) return;
            // Files.newOutputStream with no options creates the file or truncates an existing one,
            // so a previous cache is overwritten.
            try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                // Size is captured once because each readByte advances the reader index and
                // shrinks readableBytes as the loop runs.
                int size = out.readableBytes();
                for (int i = 0; i < size; i++) {
                    outputStream.write(out.readByte());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                // A missing or unreadable file surfaces as a RuntimeException wrapping the
                // IOException.
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;
            try {
                buffer.writeBytes(bytes);
                out = IOUtils.decompress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }

            // If decompression yields null, the holder keeps whatever captcha it already had.
            if (out == null) return;
            try {
                // Exceptions from load, such as a version mismatch or trailing bytes, propagate
                // unwrapped here; in BIN they are wrapped in RuntimeException instead.
                load(out, holder);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }

    },
    /**
     * Uncompressed format: the same layout as BINZ, written and read directly.
     */
    BIN {
        @Override
        public String getCacheName() {
            return "animated_hand_captcha.bin";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            ByteBuf out = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                save(answer, readyPacket, out);
                // The inner try-with-resources closes the stream before the outer finally releases
                // the buffer, and an IOException from it is wrapped by the outer catch.
                try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                    int size = out.readableBytes();
                    for (int i = 0; i < size; i++) {
                        outputStream.write(out.readByte());
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ByteBuf out = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                out.writeBytes(bytes);
                load(out, holder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }
    },

    /**
     * Disables file caching: the name is null, and save and load have no effect, so the holder is
     * never filled from disk.
     */
    NONE {
        @Override
        public String getCacheName() {
            return null;
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {

        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesImpl<CachedMapDataPacket>> holder) {

        }
    };

    /**
     * Writes an int version marker, the answer via IOUtils.writeString, an int frame count, then
     * for each frame its int index followed by the frame's own serialization. For two frames, that
     * is count 2, then 0, frame 0, 1, frame 1.
     */
    private static void save(String answer, CachedFramesImpl<CachedMapDataPacket> readyPacket, ByteBuf out) {
        out.writeInt(4); // captcha version in cache

        IOUtils.writeString(answer, out);

        List<CachedMapDataPacket> frames = readyPacket.getFrames();
        out.writeInt(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            out.writeInt(i);
            frames.get(i).serialize(out);
        }
    }

    private static void load(ByteBuf out, CaptchaHolderImpl<CachedFramesImpl<CachedMapDataPacket>> holder) {
        // A marker other than the one save writes is rejected, so a file in another layout fails
        // before any later field is misread.
        int captchaVersion = out.readInt(); // captcha version in cache
        if (captchaVersion != 4) {
            throw new IllegalStateException("Wrong captcha version! We got: " + captchaVersion);
        }

        String answer = IOUtils.readString(out);

        List<CachedMapDataPacket> frames = new ArrayList<>();
        int frameSize = out.readInt();
        for (int i = 0; i < frameSize; i++) {
            // The stored per-frame index is read only to skip past it; list order comes from file
            // order, which save writes in list order.
            out.readInt();
            frames.add(CachedMapDataPacket.deserialize(out));
        }

        // Leftover bytes after the last frame mean the file does not match this layout, so the
        // load fails rather than handing partial data to the holder.
        if (out.isReadable()) {
            throw new IllegalStateException("Data larger than expected. Extra bytes: " + out.readableBytes());
        }

        // The answer is passed as a supplier returning the decoded string, and the frame list is
        // wrapped unmodifiable so later users cannot alter the loaded frames.
        holder.setNewCaptcha(() -> answer, new CachedFramesImpl<>(
                1,
                Collections.unmodifiableList(frames)
        ));
    }

}
