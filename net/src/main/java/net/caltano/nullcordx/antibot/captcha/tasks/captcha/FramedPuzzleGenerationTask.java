/*
 * Renders a framed puzzle captcha the same way as a framed captcha, with one addition: each tile
 * may be turned by a random multiple of 90 degrees before conversion to map data. The rotation
 * chosen for each tile is recorded by map id and passed with the shuffled frames to the cached
 * puzzle, so the frame layout can hold what each rotation was. Tiles become compressed map packets
 * in parallel fork/join tasks, and the result is stored in the holder and the cache file only when
 * the shared cancel flag is still clear.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.GenerationStateWrapper;
import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.antibot.captcha.painter.MapPalette;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache.CaptchaFileCacheType;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.api.utils.FastRandom;
import net.caltano.nullcordx.cache.CachedEntityFrameDataImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesFramedPuzzleImpl;
import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.ImageUtils;

public class FramedPuzzleGenerationTask extends CaptchaGenerationTask<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> {
    public FramedPuzzleGenerationTask(ForkJoinPool executor, Logger logger, NullCordXImpl nullCordX, GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, boolean force, CaptchaHolderImpl<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> holder, List<Color> colors, List<RenderLayer> groupedRenderLayers, List<RenderLayer> postRenderLayers, String cacheHash, CaptchaFileCacheType<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> cacheType) {
        super(executor, logger, nullCordX, generationStateWrapper, compressorThreadLocal, force, holder, colors, groupedRenderLayers, postRenderLayers, cacheHash, cacheType);
    }

    @Override
    public void generate(File finalFile) {
        Random rnd = FastRandom.getFastRandom();
        // colors must not be empty, since nextInt(0) throws and compute then cancels the run.
        Color randomColor = this.colors.get(rnd.nextInt(colors.size()));
        FrameSizes.Frame frame = FramedPuzzleSettings.IMP.FRAMED_PUZZLE.FRAME_SIZES.getRandomFrame(rnd);
        int row = frame.getRow();
        int column = frame.getColumn();
        // Width scales with row and height with column: row 2 and column 3 give an image of
        // WIDTH*2 by HEIGHT*3 and 6 tiles.
        int width = MapCanvasConstants.WIDTH * row;
        int height = MapCanvasConstants.HEIGHT * column;
        RenderSession renderSession = new RenderSession();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Post layers draw on the output of the grouped layers; both share the color, random
        // source and session that holds the answer.
        image = RenderLayer.renderCurrentLayers(image, groupedRenderLayers, randomColor, rnd, renderSession);
        image = RenderLayer.renderCurrentLayers(image, postRenderLayers, randomColor, rnd, renderSession);
        BufferedImage[] dividedImages = ImageUtils.splitImage(image, row, column);
        List<CachedMapDataPacket> frames = new ArrayList<>();
        List<MapDataGenerationTask> mapDataTasks = new ArrayList<>();
        // Keyed by map id rather than list position, so entries stay valid after the frame list is
        // shuffled.
        Int2ObjectMap<ProtocolItemFrameRotationType> rotations = new Int2ObjectOpenHashMap<>();
        for (int mapId = 1; mapId <= row * column; mapId++) {
            BufferedImage dividedImage = dividedImages[mapId - 1];
            //The image itself is rotated before converting it to map data, and the matching rotation is saved per map.
            int randomRotation = 0;
            // A chance of zero or below skips both random draws, leaving every tile unrotated and
            // the random sequence unchanged.
            if (FramedPuzzleSettings.IMP.FRAMED_PUZZLE.ROTATION_CHANCE > 0) {
                // nextDouble lies in [0, 1), so a chance of 0.25 rotates about a quarter of the
                // tiles and a chance of 1 or more rotates every tile.
                if (FramedPuzzleSettings.IMP.FRAMED_PUZZLE.ROTATION_CHANCE > rnd.nextDouble()) {
                    // nextInt(3) + 1 yields 1 to 3, giving 90, 180 or 270 degrees; a rotated tile
                    // is never left at 0.
                    randomRotation = 90 * (rnd.nextInt(3) + 1);
                }
                if (randomRotation != 0)
                    dividedImage = ImageUtils.rotateImageByDegrees(dividedImage, randomRotation);
            }
            // Unrotated tiles still get an entry, built from degreesToType(0), so every map id
            // from 1 to row*column has a rotation.
            ProtocolItemFrameRotationType rightRotationType = ProtocolItemFrameRotationType.findRotation(ProtocolItemFrameRotationType.degreesToType(randomRotation));
            mapDataTasks.add(new MapDataGenerationTask(generationStateWrapper, compressorThreadLocal, mapId, dividedImage));
            rotations.put(mapId, rightRotationType);
        }
        // Waits for all tile tasks; a task failure is wrapped and reaches compute, which cancels
        // the run.
        for (MapDataGenerationTask task : this.invokeAll(mapDataTasks)) {
            try {
                frames.add(task.get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Only the frame order is shuffled; rotations stay tied to map ids.
        Collections.shuffle(frames, rnd);
        CachedEntityFrameDataImpl cachedEntityFrameData = this.nullCordX.getCachedCaptchaManager().getCachedEntityFrameData().getDataByRaC(row, column);
        // The rotation map is handed over as a mutable map, not an unmodifiable copy.
        CachedFramesFramedPuzzleImpl<CachedMapDataPacket> cachedFrames = new CachedFramesFramedPuzzleImpl<>(1, Collections.unmodifiableList(frames), cachedEntityFrameData, rotations);
        AbstractCaptchaAnswerGenerator answer = renderSession.getAnswer();
        // A cancelled generation releases what it built and leaves the holder and the cache file as
        // they were, since the map tasks then return empty packets.
        if (generationStateWrapper.isCancelled()) {
            cachedFrames.release();
            return;
        }
        holder.setNewCaptcha(answer, cachedFrames);
        // A null answer is saved as a null string together with the frames.
        this.cacheType.saveCaptchaCache(answer != null ? answer.getAnswer() : null, ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED, cachedFrames, finalFile);
    }

    /**
     * Task for generating {@link MapDataPacket} in parallel and {@link CachedMapDataPacket}.
     */
    @RequiredArgsConstructor
    private static class MapDataGenerationTask extends RecursiveTask<CachedMapDataPacket> {
        private final GenerationStateWrapper generationStateWrapper;
        private final CompressorThreadLocal compressorThreadLocal;
        private final int mapId;
        private final BufferedImage image;

        @Override
        protected CachedMapDataPacket compute() {
            // A cancelled run returns an empty packet without converting the tile, and generate
            // then releases the frames unsaved.
            if (this.generationStateWrapper.isCancelled())
                return new CachedMapDataPacket();
            ProtocolMapData map = MapPalette.imageToMapData(this.image);
            // Uses the thread-local compressor, so parallel tiles never share one compressor
            // instance.
            return CachedMapDataPacket.create(new MapDataPacket(this.mapId, (byte) 0, map), this.compressorThreadLocal);
        }
    }
}
