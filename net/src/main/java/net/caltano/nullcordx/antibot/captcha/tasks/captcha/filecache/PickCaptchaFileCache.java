/*
 * Saves a pick captcha to a cache file and restores it into a holder. The captcha holds a main
 * theme, an answer text for each frame id, a grid size and the map frames. BINZ compresses the
 * serialized bytes around the file, BIN stores them as they are, and NONE has no file name and
 * does nothing. Both formats share the private save and load, which must walk the same field
 * order. The answer argument of saveCaptchaCache is not written, and load gives the holder null
 * instead of an answer supplier, keeping the per-frame answers inside the frames object.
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
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.cache.CachedEntityFrameDataImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesPickCaptchaImpl;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.objects.ObjectSet;
import net.caltano.nullcordx.utils.IOUtils;

/**
 * Each constant pairs a file name with a save/load strategy; the byte layout is defined once, in
 * the static methods below.
 */
public enum PickCaptchaFileCache implements CaptchaFileCacheType<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> {

    BINZ {
        @Override
        public String getCacheName() {
            return "pick_captcha.binz";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesPickCaptchaImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            // The uncompressed buffer is released in the finally once compression finishes or
            // fails; out lives on until the file is written.
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;
            try {
                PickCaptchaFileCache.save(readyPacket, buffer);
                out = IOUtils.compress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
            // A null from compress returns before the file is opened, so an existing cache file
            // stays as it was.
            if (out == null) {
                return;
            }
            try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                // The count is taken before the loop since each readByte lowers readableBytes:
                // with 8 bytes, checking readableBytes each pass would stop after 4.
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
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                // The whole file is read into memory; a missing or unreadable file becomes an
                // unchecked exception.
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
            // A null from decompress leaves the holder unchanged.
            if (out == null) {
                return;
            }
            try {
                // Exceptions from load pass through unwrapped here, but out is still released.
                PickCaptchaFileCache.load(nullCordX, out, holder);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }
    },

    BIN {
        @Override
        public String getCacheName() {
            return "pick_captcha.bin";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesPickCaptchaImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                PickCaptchaFileCache.save(readyPacket, buffer);
                // The stream creates or truncates the file, and the shared try wraps any failure
                // in serialization or writing while still releasing the buffer.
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
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                buffer.writeBytes(bytes);
                // Parses the raw file bytes with no decompression; any failure in load is wrapped
                // in RuntimeException.
                PickCaptchaFileCache.load(nullCordX, buffer, holder);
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
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesPickCaptchaImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> holder) {
        }
    };

    /**
     * Layout written, in order: int version, theme string, int answer count with (frame id,
     * string) entries, int rows, int columns, then int frame count with (index, packet) entries.
     */
    private static void save(CachedFramesPickCaptchaImpl<CachedMapDataPacket> readyPacket, ByteBuf buffer) {
        // Version of captcha
        buffer.writeInt(4);

        CachedEntityFrameData cachedEntityFrameData = readyPacket.getEntityFrameData();

        // Main theme
        String mainTheme = readyPacket.getMainTheme();
        IOUtils.writeString(mainTheme, buffer);

        // Answers
        ObjectSet<Int2ObjectMap.Entry<String>> answerPerFrame = readyPacket.getAnswerPerFrame().int2ObjectEntrySet();
        int answerPerFrameSize = answerPerFrame.size();
        // The count goes first so load knows how many entries follow; each entry is a 4-byte frame
        // id followed by the string as IOUtils.writeString encodes it.
        buffer.writeInt(answerPerFrameSize);
        for (Int2ObjectMap.Entry<String> entry : answerPerFrame) {
            buffer.writeInt(entry.getIntKey());
            String value = entry.getValue();
            IOUtils.writeString(value, buffer);
        }

        // Rows and Columns
        buffer.writeInt(cachedEntityFrameData.getRows());
        // Only the grid size is stored; load fetches the entity frame data again by these two
        // numbers.
        buffer.writeInt(cachedEntityFrameData.getColumns());

        // Frames
        List<CachedMapDataPacket> frames = readyPacket.getFrames();
        buffer.writeInt(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            // The index is written for each frame but discarded on load, so frames come back in
            // list order.
            buffer.writeInt(i);
            frames.get(i).serialize(buffer);
        }
    }

    /**
     * Reads fields in the order save writes them and installs the frames only after the buffer is
     * fully consumed.
     */
    private static void load(NullCordXImpl nullCordX, ByteBuf out, CaptchaHolderImpl<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> holder) {
        // Check captcha version
        int captchaVersion = out.readInt();
        // Only version 4, the value save writes, is accepted; anything else stops before the theme
        // is read.
        if (captchaVersion != 4) {
            throw new IllegalStateException("Wrong captcha version! We got: " + captchaVersion);
        }

        // Main theme
        String mainTheme = IOUtils.readString(out);

        // Get answers
        int answerPerFrameSize = out.readInt();
        // A duplicate frame id in the file would keep only the last answer, since put replaces.
        Int2ObjectMap<String> answerPerFrame = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < answerPerFrameSize; i++) {
            int frameId = out.readInt();
            String value = IOUtils.readString(out);
            answerPerFrame.put(frameId, value);
        }

        // Get rows and columns
        int rows = out.readInt();
        // Rows and columns serve only as the key for the getDataByRaC lookup that follows.
        int columns = out.readInt();

        // Get cached entity frame data
        CachedEntityFrameDataImpl cachedEntityFrameData = nullCordX.getCachedCaptchaManager()
                .getCachedEntityFrameData()
                .getDataByRaC(rows, columns);

        // Get frames
        List<CachedMapDataPacket> frames = new ArrayList<>();
        int frameSize = out.readInt();
        for (int i = 0; i < frameSize; i++) {
            // Skips the stored index; position in the file decides each frame's place in the list.
            out.readInt();
            frames.add(CachedMapDataPacket.deserialize(out));
        }

        // Check that we read all data
        if (out.isReadable()) {
            // Leftover bytes mean the file does not match this layout, so the load fails before
            // the holder is touched.
            throw new IllegalStateException("Data larger than expected. Extra bytes: " + out.readableBytes());
        }

        // Create captcha data
        CachedFramesPickCaptchaImpl<CachedMapDataPacket> cachedFrames = new CachedFramesPickCaptchaImpl<>(
                1,
                Collections.unmodifiableList(frames),
                cachedEntityFrameData,
                answerPerFrame,
                mainTheme
        );

        // Set new captcha
        holder.setNewCaptcha(null, cachedFrames);
    }
}
