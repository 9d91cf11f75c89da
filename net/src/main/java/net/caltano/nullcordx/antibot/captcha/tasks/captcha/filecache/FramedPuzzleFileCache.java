/*
 * Saves a framed puzzle captcha to a cache file and restores it into a holder. The captcha is made
 * of an answer, a rotation for each frame id, a grid size and a list of map frames. The constant
 * chosen sets the format: BINZ compresses the serialized bytes around the file, BIN stores them
 * unchanged, and NONE has no file name and does nothing. Both file formats go through the same
 * private save and load, so those two methods must walk the same field order. Load rejects a wrong
 * version, an unknown rotation or leftover bytes before it hands the rebuilt frames to the holder.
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
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.cache.CachedEntityFrameDataImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesFramedPuzzleImpl;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.utils.IOUtils;

/**
 * Each constant supplies a file name and a save/load pair for one storage format; the byte layout
 * itself is defined once, in the static save and load at the bottom.
 */
public enum FramedPuzzleFileCache implements CaptchaFileCacheType<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> {

    BINZ {
        @Override
        public String getCacheName() {
            return "framed_puzzle.binz";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesFramedPuzzleImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            // The serialized form is built in a heap buffer first. The finally releases that
            // buffer whether save or compression succeeded, while the compressed result in out is
            // released separately after writing.
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            ByteBuf out;
            try {
                FramedPuzzleFileCache.save(answer, readyPacket, buffer);
                out = IOUtils.compress(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CachedPacket.releaseByteBufSafe(buffer);
            }
            // A null result from compression ends the call before the file is opened, so an
            // existing cache file is left as it was.
            if (out == null) {
                return;
            }
            // Files.newOutputStream with no options creates the file or truncates an existing one,
            // so each save replaces the whole cache.
            try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(cachedCaptchaFile.toPath()))) {
                // The count is read once because each readByte lowers readableBytes: with 10
                // bytes, testing readableBytes in the loop condition would stop after 5.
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
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                // The whole file is read into memory at once; a missing or unreadable file
                // surfaces as an unchecked exception.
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
            // If decompression yields null, the holder is left untouched.
            if (out == null) {
                return;
            }
            try {
                // Errors from load are not wrapped here, so a bad version or leftover bytes reach
                // the caller as IllegalStateException, whereas the BIN variant wraps them in
                // RuntimeException.
                FramedPuzzleFileCache.load(nullCordX, out, holder);
            } finally {
                CachedPacket.releaseByteBufSafe(out);
            }
        }
    },

    BIN {
        @Override
        public String getCacheName() {
            return "framed_puzzle.bin";
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesFramedPuzzleImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                // Serialization and writing share one try, so a failure in either is wrapped and
                // the buffer is still released.
                FramedPuzzleFileCache.save(answer, readyPacket, buffer);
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
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> holder) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(cachedCaptchaFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                buffer.writeBytes(bytes);
                // The raw file bytes are parsed directly, with no decompression step.
                FramedPuzzleFileCache.load(nullCordX, buffer, holder);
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
            // No file name, and the save and load below do nothing, so choosing this constant
            // turns file caching off.
            return null;
        }

        @Override
        public void saveCaptchaCache(String answer, List<Integer> supportedVersions, CachedFramesFramedPuzzleImpl<CachedMapDataPacket> readyPacket, File cachedCaptchaFile) {
        }

        @Override
        public void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> holder) {
        }
    };

    /**
     * Layout written, in order: int version, answer string, int rotation count with (frame id,
     * rotation) int pairs, int rows, int columns, then int frame count with (index, packet) pairs.
     * Load must read exactly this sequence.
     */
    private static void save(String answer, CachedFramesFramedPuzzleImpl<CachedMapDataPacket> readyPacket, ByteBuf buffer) {
        // Version of captcha
        buffer.writeInt(4);

        // Captcha answer
        IOUtils.writeString(answer, buffer);

        CachedEntityFrameData cachedEntityFrameData = readyPacket.getEntityFrameData();

        // Rotations
        Set<Int2ObjectMap.Entry<ProtocolItemFrameRotationType>> rotations = readyPacket.getAllRotations();
        // The count goes before the pairs so load knows how many to read; each pair is 8 bytes, so
        // 3 rotations take 4 + 3 × 8 = 28 bytes.
        int rotationsSize = rotations.size();
        buffer.writeInt(rotationsSize);
        for (Int2ObjectMap.Entry<ProtocolItemFrameRotationType> entry : rotations) {
            buffer.writeInt(entry.getIntKey());
            // Only the numeric rotation is stored; load turns it back into the enum with
            // findRotation, so the two mappings must agree.
            buffer.writeInt(entry.getValue().getRotation());
        }

        // Rows and Columns
        buffer.writeInt(cachedEntityFrameData.getRows());
        // Only the grid size is stored, not the entity frame data itself; load fetches that data
        // again by these two numbers.
        buffer.writeInt(cachedEntityFrameData.getColumns());

        // Frames
        List<CachedMapDataPacket> frames = readyPacket.getFrames();
        buffer.writeInt(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            // An index is written for each frame, but load discards it; frames are restored purely
            // by their order in the file.
            buffer.writeInt(i);
            frames.get(i).serialize(buffer);
        }
    }

    /**
     * Reads fields in the same order save writes them, and hands the result to the holder only
     * after the whole buffer has been consumed and checked.
     */
    private static void load(NullCordXImpl nullCordX, ByteBuf out, CaptchaHolderImpl<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> holder) {
        // Check captcha version
        int captchaVersion = out.readInt();
        // The only accepted value is 4, the one save writes; any other aborts before further
        // fields are read.
        if (captchaVersion != 4) {
            throw new IllegalStateException("Wrong captcha version! We got: " + captchaVersion);
        }

        // Get answer
        String answer = IOUtils.readString(out);

        // Get rotations
        int rotationsSize = out.readInt();
        // A duplicate frame id in the file would overwrite the earlier entry, since put replaces.
        Int2ObjectMap<ProtocolItemFrameRotationType> rotations = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < rotationsSize; i++) {
            int frameId = out.readInt();

            int rotationType = out.readInt();
            ProtocolItemFrameRotationType type = ProtocolItemFrameRotationType.findRotation(rotationType);
            // An unknown rotation number aborts the load rather than leaving that frame without a
            // rotation.
            if (type == null) {
                throw new IllegalStateException("Failed to find rotation type. We got " + rotationType);
            }
            rotations.put(frameId, type);
        }

        // Get rows and columns
        int rows = out.readInt();
        // Rows and columns are not kept on their own; they serve only as the key for the
        // getDataByRaC lookup that follows, whose result goes into the rebuilt frames.
        int columns = out.readInt();

        // Get cached entity frame data
        CachedEntityFrameDataImpl cachedEntityFrameData = nullCordX.getCachedCaptchaManager()
                .getCachedEntityFrameData()
                .getDataByRaC(rows, columns);

        // Get frames
        List<CachedMapDataPacket> frames = new ArrayList<>();
        int frameSize = out.readInt();
        for (int i = 0; i < frameSize; i++) {
            // Skips the stored index, which save writes as the list position.
            out.readInt();
            frames.add(CachedMapDataPacket.deserialize(out));
        }

        // Check that we read all data
        if (out.isReadable()) {
            // Leftover bytes mean the file does not match this layout, so the load fails before
            // anything reaches the holder.
            throw new IllegalStateException("Data larger than expected. Extra bytes: " + out.readableBytes());
        }

        // Create captcha data
        CachedFramesFramedPuzzleImpl<CachedMapDataPacket> cachedFrames = new CachedFramesFramedPuzzleImpl<>(
                1,
                Collections.unmodifiableList(frames),
                cachedEntityFrameData,
                rotations
        );

        // Set new captcha
        holder.setNewCaptcha(() -> answer, cachedFrames);
    }
}
