/*
 * Saves a hand captcha, which is one map data packet plus its answer, to a cache file and restores
 * it into a holder. BINZ compresses the serialized bytes before writing and decompresses them
 * after reading, BIN writes and reads them unchanged, and NONE has no file name and does nothing.
 * Both formats go through the shared private save and load. The layout is a version int 4, the
 * answer string and then the serialized packet, and load checks the version and rejects leftover
 * bytes.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache;

import io.netty.buffer.ByteBuf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.utils.IOUtils;

public enum HandCaptchaFileCache implements CaptchaFileCacheType<CachedMapDataPacket> {

    BINZ {
        @Override
        public String getCacheName() {
            return "hand_captcha.binz";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedMapDataPacket readyPacket, File cachedCaptchaFile) {
            // The finally releases the uncompressed buffer once compression is done or has failed;
            // out is released only after the file is written.
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;
            try {
                HandCaptchaFileCache.save(answer, readyPacket, buffer);
                out = IOUtils.compress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
            // A null from compress returns before the file is opened, leaving any existing cache
            // file as it was.
            if (out == null) {
                return;
            }
            try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                // The size is fixed before the loop because each readByte lowers readableBytes;
                // re-reading it each pass would stop halfway.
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
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedMapDataPacket> holder) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;
            try {
                buffer.writeBytes(bytes);
                // The decompressed bytes go to out; the buffer holding the file bytes is released
                // in the finally either way.
                out = IOUtils.decompress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
            // A null from decompress leaves the holder unchanged.
            if (out == null) {
                return;
            }
            try {
                // An IllegalStateException from load reaches the caller unwrapped here, unlike in
                // BIN, and out is released even when load throws.
                HandCaptchaFileCache.load(out, holder);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }
    },

    BIN {
        @Override
        public String getCacheName() {
            return "hand_captcha.bin";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedMapDataPacket readyPacket, File cachedCaptchaFile) {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                HandCaptchaFileCache.save(answer, readyPacket, buffer);
                // The stream creates or truncates the file, so each save replaces the whole cache;
                // any failure is wrapped and the buffer is still released.
                try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                    int size = buffer.readableBytes();
                    for (int i = 0; i < size; i++) {
                        outputStream.write(buffer.readByte());
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedMapDataPacket> holder) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                buffer.writeBytes(bytes);
                // Parses the raw file bytes directly; any failure in load is wrapped in
                // RuntimeException.
                HandCaptchaFileCache.load(buffer, holder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
        }
    },

    NONE {
        @Override
        public String getCacheName() {
            // No file name, and save and load do nothing for this constant.
            return null;
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedMapDataPacket readyPacket, File cachedCaptchaFile) {
        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedMapDataPacket> holder) {
        }
    };

    /**
     * The answer goes before the packet because load reads them in that order; the packet writes
     * its own bytes through serialize.
     */
    private static void save(String answer, CachedMapDataPacket readyPacket, ByteBuf buffer) {
        // Version of captcha
        buffer.writeInt(4);

        // Captcha answer
        IOUtils.writeString(answer, buffer);

        // Packet
        readyPacket.serialize(buffer);
    }

    private static void load(ByteBuf out, CaptchaHolderImpl<CachedMapDataPacket> holder) {
        // Check captcha version
        int captchaVersion = out.readInt();
        // Only version 4, the value save writes, is accepted.
        if (captchaVersion != 4) {
            throw new IllegalStateException("Wrong captcha version! We got: " + captchaVersion);
        }

        // Get answer
        String answer = IOUtils.readString(out);

        // Get packet
        CachedMapDataPacket readyPacket = CachedMapDataPacket.deserialize(out);

        // Check that we read all data
        if (out.isReadable()) {
            // Trailing bytes mean the file does not match this layout; failing here keeps the
            // holder from receiving the packet and its answer.
            throw new IllegalStateException("Data larger than expected. Extra bytes: " + out.readableBytes());
        }

        // Set new captcha
        holder.setNewCaptcha(() -> answer, readyPacket);
    }
}
