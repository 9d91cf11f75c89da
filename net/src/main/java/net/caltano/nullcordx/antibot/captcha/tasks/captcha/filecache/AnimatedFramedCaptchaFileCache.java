/*
 * Stores an animated item-frame captcha on disk (its answer plus nested lists of map data packets)
 * and rebuilds it later, with one strategy per enum constant: compressed, raw, or no caching. The
 * two writing constants both run the private save routine, which lays out a fixed binary record in
 * a heap ByteBuf. The two reading constants both pass a filled buffer to load, which checks the
 * format version, looks up shared frame data by rows and columns, and hands the rebuilt captcha to
 * the holder. Every temporary ByteBuf is released in a finally block, and failures surface as
 * unchecked exceptions.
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
import net.caltano.nullcordx.antibot.captcha.AnimatedFramesEntityMetaListData;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.cache.CachedCaptchaManagerImpl;
import net.caltano.nullcordx.cache.CachedEntityFrameDataImpl;
import net.caltano.nullcordx.cache.CachedItemFrameRotationDataImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesAnimatedFramedCaptchaImpl;
import net.caltano.nullcordx.utils.IOUtils;

/**
 * The constants differ only in how the bytes produced by save reach the file and how the file's
 * bytes reach load; the record layout itself is the same for BINZ and BIN.
 */
public enum AnimatedFramedCaptchaFileCache implements CaptchaFileCacheType<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> {
    /**
     * Compressed variant: the record is built in one buffer, compressed into a second, and that
     * second buffer is what is written to disk and later decompressed before parsing.
     */
    BINZ {
        @Override
        public String getCacheName() {
            return "animated_framed_captcha.binz";
        }

        @Override
        public void saveCaptchaCache(
                String answer,
                List<Integer> supportedVersions,
                CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> readyPacket,
                File cachedCaptchaFile
        ) {
            // The raw buffer is released in the finally right after compression, whether or not
            // compress succeeded, so only the compressed buffer outlives this block.
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;

            try {
                save(answer, readyPacket, buffer);
                out = IOUtils.compress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }

            // A null from compress skips the write entirely, so an existing cache file is left
            // untouched rather than truncated.
            if (out == null) {
                return;
            }

            // newOutputStream with no options creates the file or truncates an existing one before
            // writing.
            try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                // Write the captcha to the disk
                for (int size = out.readableBytes(), i = 0; i < size; i++) {
                    outputStream.write(out.readByte());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }

        @Override
        public void loadCaptchaCache(
                NullCordXImpl nullCordX,
                File cachedCaptchaFile,
                CaptchaHolderImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> holder
        ) {
            byte[] bytes;

            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // The file bytes are copied into a pooled buffer because decompress takes a ByteBuf;
            // that input buffer is released as soon as decompression ends.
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

            // A null from decompress leaves the holder without a new captcha instead of failing.
            if (out == null) {
                return;
            }

            // load is not wrapped in a catch here, so its IllegalStateException for a bad version
            // or trailing bytes reaches the caller unchanged; the finally still frees the
            // decompressed buffer.
            try {
                load(nullCordX, out, holder);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }
    },
    /**
     * Uncompressed variant: the bytes built by save are written as they are, and the file's bytes
     * go straight to load.
     */
    BIN {
        @Override
        public String getCacheName() {
            return "animated_framed_captcha.bin";
        }

        @Override
        public void saveCaptchaCache(
                String answer,
                List<Integer> supportedVersions,
                CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> readyPacket,
                File cachedCaptchaFile
        ) {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();

            try {
                save(answer, readyPacket, buffer);

                // The inner try-with-resources closes the stream before the outer finally releases
                // the buffer; an IOException from it is wrapped by the outer catch.
                try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                    // Write the captcha to the disk
                    for (int size = buffer.readableBytes(), i = 0; i < size; i++) {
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
        public void loadCaptchaCache(
                NullCordXImpl nullCordX,
                File cachedCaptchaFile,
                CaptchaHolderImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> holder
        ) {
            byte[] bytes;

            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();

            try {
                buffer.writeBytes(bytes);
                load(nullCordX, buffer, holder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
        }
    },
    /**
     * Disables file caching: the name is null and both save and load do nothing.
     */
    NONE {
        @Override
        public String getCacheName() {
            return null;
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> readyPacket, File cachedCaptchaFile) {

        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> holder) {

        }
    };

    /*
     * Save the captcha to a buffer
     */
    private static void save(String answer, CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> readyPacket, ByteBuf buffer) {
        // captcha version
        buffer.writeInt(4);

        // After the leading version int 4, the record holds the answer, rows, columns, the outer
        // frame count, and for each outer frame its id, its packet count, then each packet's index
        // followed by the packet's own serialized bytes. load reads the fields in exactly this
        // order.
        IOUtils.writeString(answer, buffer);

        // Write our rows and columns
        CachedEntityFrameData cachedEntityFrameData = readyPacket.getEntityFrameData();
        // Only rows and columns are stored, not the frame data object; load resolves the matching
        // object through the captcha manager by these two numbers.
        buffer.writeInt(cachedEntityFrameData.getRows());
        buffer.writeInt(cachedEntityFrameData.getColumns());

        // Write all the packets
        List<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> frames = readyPacket.getFrames();
        buffer.writeInt(frames.size());

        for (
                CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket> frameInsideFramePackets
                : frames
        ) {
            // load uses this id minus one as an index into the metadata list, so ids are expected
            // to start at 1.
            buffer.writeInt(frameInsideFramePackets.getFrameId());

            List<CachedMapDataPacket> frameInsideFrame = frameInsideFramePackets.getFrames();
            int frameInsideFrameSize = frameInsideFrame.size();
            buffer.writeInt(frameInsideFrameSize);

            for (
                    int j = 0;
                    j < frameInsideFrameSize;
                    j++
            ) {
                // The index is written for each packet, but load reads and discards it; order
                // alone fixes each packet's position.
                buffer.writeInt(j);
                frameInsideFrame.get(j)
                        .serialize(buffer);
            }
        }
    }

    /**
     * Parses a record written by save, field by field, and replaces the holder's captcha; it needs
     * the manager from nullCordX to turn rows and columns back into shared frame data.
     */
    private static void load(
            NullCordXImpl nullCordX,
            ByteBuf out,
            CaptchaHolderImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> holder
    ) {
        // Read our captcha version
        int captchaVersion = out.readInt();
        // Any version other than 4 stops parsing before anything else is read.
        if (captchaVersion != 4) {
            throw new IllegalStateException("Wrong captcha version! We got: " + captchaVersion);
        }

        // Read the answer
        String answer = IOUtils.readString(out);

        // Read our rows and columns
        int rows = out.readInt();
        int columns = out.readInt();

        CachedCaptchaManagerImpl cachedCaptchaManager = nullCordX
                .getCachedCaptchaManager();
        CachedEntityFrameDataImpl cachedEntityFrameData = cachedCaptchaManager
                .getCachedEntityFrameData()
                .getDataByRaC(rows, columns);

        // Read and deserialize all the packets
        List<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> frames = new ArrayList<>();
        // frameSize is read once in the initializer, so the outer count is consumed before the
        // first frame id.
        for (
                int i = 0, frameSize = out.readInt();
                i < frameSize;
                i++
        ) {
            int frameId = out.readInt();
            List<CachedMapDataPacket> frameInFrames = new ArrayList<>();
            for (
                    int j = 0, frameInFrameSize = out.readInt();
                    j < frameInFrameSize;
                    j++
            ) {
                out.readInt();
                frameInFrames.add(CachedMapDataPacket.deserialize(out));
            }

            // The metadata list is looked up inside the loop with the same rows and columns on
            // every pass.
            AnimatedFramesEntityMetaListData animatedFramesEntityMetaListData = cachedCaptchaManager
                    .getAnimatedFramesEntityMetaData()
                    .getDataByRaC(rows, columns);

            // For frame id 1 this takes element 0, for id 3 element 2; an id of 0 or one past the
            // list size makes get throw.
            CachedItemFrameRotationDataImpl itemFrameRotationData = animatedFramesEntityMetaListData
                    .getData()
                    .get(
                            frameId - 1
                    );

            // Each inner frame gets null entity frame data; that data is carried only once, by the
            // outer wrapper built below.
            frames.add(
                    new CachedFramesAnimatedFramedCaptchaImpl<>(frameId, Collections.unmodifiableList(frameInFrames), null, itemFrameRotationData)
            );
        }

        // Make sure there is nothing left
        if (out.isReadable()) {
            // Leftover bytes mean the record was longer than this layout, so the data is rejected
            // instead of being partly used.
            throw new IllegalStateException("Data larger than expected. Extra bytes: " + out.readableBytes());
        }

        // The outer wrapper always takes id 1, the frames as an unmodifiable list, and the
        // resolved entity frame data, with no rotation data of its own.
        CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> cachedFrames = new CachedFramesAnimatedFramedCaptchaImpl<>(
                1,
                Collections.unmodifiableList(frames),
                cachedEntityFrameData,
                null
        );

        // The answer is passed as a supplier that returns the string parsed above.
        holder.setNewCaptcha(() -> answer, cachedFrames);
    }
}
