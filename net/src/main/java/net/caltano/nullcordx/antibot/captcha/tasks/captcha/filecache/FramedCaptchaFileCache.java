/*
 * Persists one framed captcha (its answer, the rows and columns of its entity frame grid, and an
 * ordered list of map-data frames) to a file, and rebuilds it into a captcha holder. BINZ
 * compresses the serialized bytes, BIN stores them raw, and NONE skips file caching. Both real
 * formats share save and load, so the field order is defined in one place. Only the grid size is
 * stored; on load the entity frame data is looked up through the cached captcha manager of the
 * passed NullCordXImpl, so BIN and BINZ loading needs a non-null nullCordX.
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
import net.caltano.nullcordx.cache.cachedframes.CachedFramesFramedCaptchaImpl;
import net.caltano.nullcordx.utils.IOUtils;

public enum FramedCaptchaFileCache implements CaptchaFileCacheType<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> {

    /**
     * Compressed format, following the same flow as the animated hand cache: serialize, compress,
     * release the raw buffer, then write the result.
     */
    BINZ {
        @Override
        public String getCacheName() {
            return "framed_captcha.binz";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesFramedCaptchaImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;
            try {
                save(answer, readyPacket, buffer);
                // The serialized buffer is released in finally even when save or compress throws.
                out = IOUtils.compress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }

            // A null compression result skips writing and leaves any existing file as it was.
            if (out == null) return;
            // Opening with default options creates the file or truncates an existing one.
            try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                // Size is read once because each readByte consumes one readable byte.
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
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                // Read failures, including a missing file, become RuntimeExceptions.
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
            // A null result from decompress leaves the holder unchanged.
            if (out == null) return;
            try {
                // Exceptions thrown by load reach the caller as they are; BIN wraps them in
                // RuntimeException instead.
                load(nullCordX, out, holder);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }

    },
    /**
     * Raw format using the same layout, without compression.
     */
    BIN {
        @Override
        public String getCacheName() {
            return "framed_captcha.bin";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesFramedCaptchaImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            ByteBuf out = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                save(answer, readyPacket, out);
                // The stream closes before the outer finally releases the buffer, and IO errors
                // are wrapped by the outer catch.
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
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ByteBuf out = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                out.writeBytes(bytes);
                load(nullCordX, out, holder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }

    },
    /**
     * Turns file caching off: the name is null, and save and load do nothing.
     */
    NONE {
        @Override
        public String getCacheName() {
            return null;
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesFramedCaptchaImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {

        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> holder) {

        }
    };

    /**
     * Writes an int version marker, the answer string, int rows, int columns, an int frame count,
     * then for each frame its int index and serialized data. A 2 by 3 grid with two frames gives
     * 2, 3, 2, 0, frame 0, 1, frame 1 after the answer.
     */
    private static void save(String answer, CachedFramesFramedCaptchaImpl<CachedMapDataPacket> readyPacket, ByteBuf out) {
        out.writeInt(4); // captcha version in cache

        IOUtils.writeString(answer, out);


        CachedEntityFrameData cachedEntityFrameData = readyPacket.getEntityFrameData();
        out.writeInt(cachedEntityFrameData.getRows());
        out.writeInt(cachedEntityFrameData.getColumns());

        List<CachedMapDataPacket> frames = readyPacket.getFrames();
        out.writeInt(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            out.writeInt(i);
            frames.get(i).serialize(out);
        }
    }

    private static void load(NullCordXImpl nullCordX, ByteBuf out, CaptchaHolderImpl<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> holder) {
        int captchaVersion = out.readInt(); // captcha version in cache
        // A different marker means another layout, so loading stops here before any field is
        // misread.
        if (captchaVersion != 4) {
            throw new IllegalStateException("Wrong captcha version! We got: " + captchaVersion);
        }

        String answer = IOUtils.readString(out);

        int rows = out.readInt();
        int columns = out.readInt();
        // Rows and columns are read before the frame count, matching save's order. The pair
        // selects existing entity frame data from the manager instead of rebuilding it from the
        // file.
        CachedEntityFrameDataImpl cachedEntityFrameData = nullCordX.getCachedCaptchaManager().getCachedEntityFrameData().getDataByRaC(rows, columns);

        List<CachedMapDataPacket> frames = new ArrayList<>();
        int frameSize = out.readInt();
        for (int i = 0; i < frameSize; i++) {
            // Skips the stored frame index; list order comes from file order.
            out.readInt();
            frames.add(CachedMapDataPacket.deserialize(out));
        }

        // Trailing bytes mean the file does not match the layout, so nothing is handed to the
        // holder.
        if (out.isReadable()) {
            throw new IllegalStateException("Data larger than expected. Extra bytes: " + out.readableBytes());
        }

        // Frames are wrapped unmodifiable and combined with the looked-up entity frame data.
        CachedFramesFramedCaptchaImpl<CachedMapDataPacket> cachedFrames = new CachedFramesFramedCaptchaImpl<>(
                1,
                Collections.unmodifiableList(frames),
                cachedEntityFrameData
        );

        // The holder receives a supplier that returns the decoded answer.
        holder.setNewCaptcha(() -> answer, cachedFrames);
    }

}
