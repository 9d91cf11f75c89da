/*
 * Stores an animated item-frame puzzle captcha on disk and rebuilds it later; besides the answer
 * and nested map data packets, its record keeps a map from frame id to item frame rotation. Each
 * enum constant is one strategy: compressed file, raw file, or no caching. The writing constants
 * share the private save routine, which builds the binary record in a heap ByteBuf, and the
 * reading constants share load, which checks the version, rebuilds the rotation map, looks up
 * frame data by rows and columns, and gives the result to the holder. Temporary buffers are
 * released in finally blocks, and failures surface as unchecked exceptions.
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
import java.util.Set;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.AnimatedFramesEntityMetaListData;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.cache.CachedCaptchaManagerImpl;
import net.caltano.nullcordx.cache.CachedEntityFrameDataImpl;
import net.caltano.nullcordx.cache.CachedItemFrameRotationDataImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesAnimatedFramedPuzzleImpl;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.utils.IOUtils;

/**
 * BINZ and BIN write the same record from save and read it with load; they differ only in whether
 * compression sits between the buffer and the file.
 */
public enum AnimatedFramedPuzzleFileCache implements CaptchaFileCacheType<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> {
    /**
     * Compressed variant: the record is built in one buffer, compressed into a second that is
     * written to disk, and on load decompressed before parsing.
     */
    BINZ {
        @Override
        public String getCacheName() {
            return "animated_framed_puzzle.binz";
        }

        @Override
        public void saveCaptchaCache(
                String answer,
                List<Integer> supportedVersions,
                CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> readyPacket,
                File cachedCaptchaFile
        ) {
            // This raw buffer is released in the finally right after compression, even if save or
            // compress threw, so only the compressed buffer is still held when writing starts.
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

            // When compress returns null nothing is opened, so a previous cache file stays as it
            // was.
            if (out == null) {
                return;
            }

            // newOutputStream without options creates or truncates the target file.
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
                CaptchaHolderImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> holder
        ) {
            byte[] bytes;

            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // The file contents are copied into a pooled buffer so they can be decompressed; that
            // input buffer is freed as soon as decompression finishes or fails.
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

            // A null result from decompress returns quietly, leaving the holder's captcha
            // unchanged.
            if (out == null) {
                return;
            }

            // load is outside any catch here, so its IllegalStateException for a bad version,
            // unknown rotation or trailing bytes propagates as is; the finally still frees the
            // decompressed buffer.
            try {
                load(nullCordX, out, holder);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }
    },
    /**
     * Uncompressed variant: save's bytes go to the file unchanged, and the file's bytes are parsed
     * directly.
     */
    BIN {
        @Override
        public String getCacheName() {
            return "animated_framed_puzzle.bin";
        }

        @Override
        public void saveCaptchaCache(
                String answer,
                List<Integer> supportedVersions,
                CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> readyPacket,
                File cachedCaptchaFile
        ) {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();

            try {
                save(answer, readyPacket, buffer);

                // The stream is closed by the inner try-with-resources before the outer finally
                // releases the buffer; an IOException here is wrapped by the outer catch.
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
                CaptchaHolderImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> holder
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
     * Turns file caching off: getCacheName returns null and save and load are empty.
     */
    NONE {
        @Override
        public String getCacheName() {
            return null;
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> readyPacket, File cachedCaptchaFile) {

        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> holder) {

        }
    };

    /*
     * Save the captcha to a buffer
     */
    private static void save(String answer, CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> readyPacket, ByteBuf buffer) {
        // captcha version
        buffer.writeInt(4);

        // After the leading version int 4 come the answer, the rotation count and pairs, rows,
        // columns, the outer frame count, and for each frame its id, packet count, and each
        // packet's index and serialized bytes. load reads them in this same order.
        IOUtils.writeString(answer, buffer);

        CachedEntityFrameData cachedEntityFrameData = readyPacket.getEntityFrameData();

        // Write the frame rotations
        Set<Int2ObjectMap.Entry<ProtocolItemFrameRotationType>> rotations = readyPacket.getAllRotations();
        // Each rotation is stored as two ints, the frame id key and the rotation's numeric value;
        // for two entries that is the count 2 followed by four ints.
        int rotationsSize = rotations.size();
        buffer.writeInt(rotationsSize);

        for (
                Int2ObjectMap.Entry<ProtocolItemFrameRotationType> entry
                : rotations
        ) {
            buffer.writeInt(
                    entry.getIntKey()
            );
            buffer.writeInt(
                    entry.getValue()
                    .getRotation()
            );
        }

        // Write our rows and columns
        buffer.writeInt(cachedEntityFrameData.getRows());
        // Only rows and columns are written; load turns them back into the shared frame data
        // object through the captcha manager.
        buffer.writeInt(cachedEntityFrameData.getColumns());

        // Write all the packets
        List<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> frames = readyPacket.getFrames();
        buffer.writeInt(frames.size());

        for (
                CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket> frameInsideFramePackets
                : frames
        ) {
            // The frame id is read back by load and used minus one as an index into the metadata
            // list, so ids start at 1.
            buffer.writeInt(frameInsideFramePackets.getFrameId());

            List<CachedMapDataPacket> frameInsideFrame = frameInsideFramePackets.getFrames();
            int frameInsideFrameSize = frameInsideFrame.size();
            buffer.writeInt(frameInsideFrameSize);

            for (
                    int j = 0;
                    j < frameInsideFrameSize;
                    j++
            ) {
                // The packet index is written ahead of each packet, but load discards it and
                // relies on order alone.
                buffer.writeInt(j);
                frameInsideFrame.get(j)
                        .serialize(buffer);
            }
        }
    }

    /**
     * Parses a record written by save, in the same field order, and sets it as the holder's
     * captcha; the manager from nullCordX maps rows and columns back to shared frame data and
     * per-frame metadata.
     */
    private static void load(
            NullCordXImpl nullCordX,
            ByteBuf out,
            CaptchaHolderImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> holder
    ) {
        // Read our captcha version
        int captchaVersion = out.readInt();
        // A version other than 4 stops parsing before the answer is read.
        if (captchaVersion != 4) {
            throw new IllegalStateException("Wrong captcha version! We got: " + captchaVersion);
        }

        // Read the answer
        String answer = IOUtils.readString(out);

        // Entries go into a fresh map, so their order in the file does not matter; if a frame id
        // appears twice, the later rotation replaces the earlier.
        int rotationsSize = out.readInt();
        Int2ObjectMap<ProtocolItemFrameRotationType> rotations = new Int2ObjectOpenHashMap<>();
        for (
                int i = 0;
                i < rotationsSize;
                i++
        ) {
            int frameId = out.readInt();
            int rotationType = out.readInt();

            ProtocolItemFrameRotationType type = ProtocolItemFrameRotationType.findRotation(rotationType);
            // A stored number that findRotation cannot match rejects the whole record rather than
            // skipping the entry.
            if (type == null) {
                throw new IllegalStateException("Failed to find rotation type. We got " + rotationType);
            }

            rotations.put(
                    frameId,
                    type
            );
        }

        // Read our rows and columns
        int rows = out.readInt();
        int columns = out.readInt();

        CachedCaptchaManagerImpl cachedCaptchaManager = nullCordX
                .getCachedCaptchaManager();
        CachedEntityFrameDataImpl cachedEntityFrameData = cachedCaptchaManager
                .getCachedEntityFrameData()
                .getDataByRaC(rows, columns);

        // Read and deserialize all the packets
        List<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> frames = new ArrayList<>();
        // frameSize is read once by the loop initializer, after rows and columns and before the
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
                // The stored index is read only to step past it.
                out.readInt();
                frameInFrames.add(CachedMapDataPacket.deserialize(out));
            }

            // The metadata list is looked up again on each outer frame with the same rows and
            // columns.
            AnimatedFramesEntityMetaListData animatedFramesEntityMetaListData = cachedCaptchaManager
                    .getAnimatedFramesEntityMetaData()
                    .getDataByRaC(rows, columns);

            // Frame id 1 picks element 0 and id 4 picks element 3; an id of 0 or beyond the list
            // size makes get throw.
            CachedItemFrameRotationDataImpl itemFrameRotationData = animatedFramesEntityMetaListData
                    .getData()
                    .get(
                            frameId - 1
                    );

            // Inner frames get null for both the entity frame data and the rotation map; those are
            // held once by the outer wrapper built below.
            frames.add(
                    new CachedFramesAnimatedFramedPuzzleImpl<>(
                            frameId,
                            Collections.unmodifiableList(frameInFrames),
                            null,
                            null,
                            itemFrameRotationData
                    )
            );
        }

        // Make sure there is nothing left
        if (out.isReadable()) {
            // Any bytes left after the last frame mean the record does not match this layout, so
            // it is rejected.
            throw new IllegalStateException("Data larger than expected. Extra bytes: " + out.readableBytes());
        }

        // The outer wrapper always uses id 1 and carries the frames as an unmodifiable list, the
        // resolved entity frame data and the rotation map, with no rotation data of its own.
        CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> cachedFrames = new CachedFramesAnimatedFramedPuzzleImpl<>(
                1,
                Collections.unmodifiableList(frames),
                cachedEntityFrameData,
                rotations,
                null
        );

        // The parsed answer is handed over as a supplier that returns it.
        holder.setNewCaptcha(() -> answer, cachedFrames);
    }
}
