/*
 * Builds one animated map captcha shown across a grid of item frames and stores it in the holder
 * and the file cache. It first picks a random color and grid size and renders the grouped layers
 * into a single canvas. It then turns that canvas into GIF frames and draws the post layers on
 * each one. Each frame is handed to a fork-join task, which splits its image into one map tile per
 * grid cell and forks one more task per tile to build a map data packet. Every task checks the
 * shared cancellation state. One rotation array, filled before any task starts, is read by all
 * frame tasks.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Logger;

import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.AnimatedFramesEntityMetaListData;
import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.GenerationStateWrapper;
import net.caltano.nullcordx.antibot.captcha.gifgenerator.GifGenerator;
import net.caltano.nullcordx.antibot.captcha.painter.MapCanvasConstants;
import net.caltano.nullcordx.antibot.captcha.painter.MapPalette;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache.CaptchaFileCacheType;
import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.api.utils.FastRandom;
import net.caltano.nullcordx.cache.CachedEntityFrameDataImpl;
import net.caltano.nullcordx.cache.CachedItemFrameRotationDataImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesAnimatedFramedCaptchaImpl;
import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.ImageUtils;

/**
 * The outer cached object holds one inner entry per GIF frame, and each inner entry holds that
 * frame's map data packets.
 */
public class AnimatedFramedCaptchaGenerationTask extends CaptchaGenerationTask<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> {
    private final GifGenerator gifGenerator;
    private final boolean reverse;

    public AnimatedFramedCaptchaGenerationTask(ForkJoinPool executor, Logger logger, NullCordXImpl nullCordX, GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, boolean force, CaptchaHolderImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> holder, List<Color> colors, List<RenderLayer> groupedRenderLayers, List<RenderLayer> postRenderLayers, String cacheHash, CaptchaFileCacheType<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> cacheType, GifGenerator gifGenerator, boolean reverse) {
        super(executor, logger, nullCordX, generationStateWrapper, compressorThreadLocal, force, holder, colors, groupedRenderLayers, postRenderLayers, cacheHash, cacheType);
        this.gifGenerator = gifGenerator;
        this.reverse = reverse;
    }

    @Override
    public void generate(File cachedCaptchaFile) {
        Random rnd = FastRandom.getFastRandom();

        // The color list must not be empty, because nextInt(0) throws.
        Color randomColor = this.colors.get(rnd.nextInt(this.colors.size()));

        FrameSizes.Frame frame = AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.FRAME_SIZES.getRandomFrame(rnd);
        int row = frame.getRow();
        int column = frame.getColumn();

        // Row scales the width and column scales the height, so a frame with row 3 and column 2
        // gives a canvas three map canvases wide and two tall.
        int width = MapCanvasConstants.WIDTH * row;
        int height = MapCanvasConstants.HEIGHT * column;
        RenderSession renderSession = new RenderSession();

        BufferedImage image = RenderLayer.renderCurrentLayers(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), this.groupedRenderLayers, randomColor, rnd, renderSession);

        List<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> frames = new ArrayList<>();
        // Holds one rotation in degrees per tile, indexed in the order the tiles are split; 0
        // leaves a tile unrotated.
        int[] randomFrameInFrameRotation = new int[row * column];

        Arrays.fill(randomFrameInFrameRotation, 0);

        // Each pass picks any tile, so the same tile may be picked twice, with the later value
        // winning. The number of rotated tiles is therefore at most the configured count, and each
        // rotation is 90, 180 or 270.
        for (int i = AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.RANDOM_FRAME_ROTATE_COUNT; i > 0; --i) {
            int randomFrameIndex = rnd.nextInt(randomFrameInFrameRotation.length);
            randomFrameInFrameRotation[randomFrameIndex] = 90 * (rnd.nextInt(3) + 1);
        }

        List<GifFrameGenerationTask> gifFrameTasks = new ArrayList<>();

        // The same render session is passed to the generator and to the post layers. The answer
        // read from it later comes from the whole rendering.
        BufferedGif randomGif = this.gifGenerator.generate(image, randomColor.getRGB(), rnd, renderSession);

        // Frame ids start at 1 because each id selects both a block of map ids and the entry at
        // index frameId - 1 in the item-frame metadata list.
        int frameId = 1;
        for (BufferedImage bufferedImageFrame : randomGif.getFrames()) {
            BufferedImage copiedFrame = ImageUtils.copyImage(bufferedImageFrame);

            copiedFrame = RenderLayer.renderCurrentLayers(copiedFrame, this.postRenderLayers, randomColor, rnd, renderSession);

            // All frame tasks get the same rotation array, so every GIF frame rotates the same
            // tiles by the same angles.
            gifFrameTasks.add(new GifFrameGenerationTask(this.nullCordX, this.generationStateWrapper, this.compressorThreadLocal, frameId, row, column, randomFrameInFrameRotation, copiedFrame, this.reverse));

            ++frameId;
        }

        // invokeAll forks every frame task and waits for all of them. The result is copied into a
        // mutable list so it can be sorted.
        List<GifFrameGenerationTask> unsortedFrames = new ArrayList<>(invokeAll(gifFrameTasks));

        // Sorts by frame id, ascending, or descending when reverse is set.
        Collections.sort(unsortedFrames);

        for (GifFrameGenerationTask task : unsortedFrames)
            try {
                // Each task has already finished, so get only returns its result. A failure in any
                // frame is rethrown unchecked and ends the generation before anything is stored.
                frames.add(task.get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        // Item-frame entity data depends only on the grid size, so it is looked up by row and
        // column.
        CachedEntityFrameDataImpl cachedEntityFrameData = this.nullCordX.getCachedCaptchaManager().getCachedEntityFrameData().getDataByRaC(row, column);

        CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> cachedFrames = new CachedFramesAnimatedFramedCaptchaImpl<>(1, Collections.unmodifiableList(frames), cachedEntityFrameData, null);

        // The answer may be null; it is then saved to the cache file as a null answer string.
        AbstractCaptchaAnswerGenerator answer = renderSession.getAnswer();
        // A cancelled generation releases what it built and leaves the holder and the cache file as
        // they were, since the frame tasks then return empty frames.
        if (this.generationStateWrapper.isCancelled()) {
            cachedFrames.release();
            return;
        }

        this.holder.setNewCaptcha(answer, cachedFrames);

        // The cache file is written only after the holder is updated, and only for a generation
        // that was not cancelled.
        this.cacheType.saveCaptchaCache(answer != null ? answer.getAnswer() : null, ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED, cachedFrames, cachedCaptchaFile);
    }



    /**
     * Builds the map packets for one GIF frame. The frame id keeps its map ids separate from those
     * of the other frames and selects its item-frame rotation data.
     */
    private static class GifFrameGenerationTask extends RecursiveTask<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>> implements Comparable<GifFrameGenerationTask> {
        private final NullCordXImpl nullCordX;
        private final GenerationStateWrapper generationStateWrapper;
        private final CompressorThreadLocal compressorThreadLocal;
        private final int frameId;
        private final int rows;
        private final int columns;
        private final int[] randomFrameInFrameRotation;
        private final BufferedImage image;
        private final boolean reverse;

        @Override
        protected CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket> compute() {
            // A cancelled task returns an empty frame with no rotation data, which the parent then
            // releases.
            if (this.generationStateWrapper.isCancelled()) return new CachedFramesAnimatedFramedCaptchaImpl<>(this.frameId, Collections.unmodifiableList(new ArrayList<>()), null, null);

            BufferedImage[] dividedImages = ImageUtils.splitImage(this.image, this.rows, this.columns);

            List<CachedMapDataPacket> framesInFrame = new ArrayList<>();

            List<MapDataGenerationTask> mapDataTasks = new ArrayList<>();

            // Each frame uses its own block of map ids. With a 3 by 2 grid, frame 1 gets ids 1 to
            // 6 and frame 2 gets maxMapId 12, starting after 6, so ids 7 to 12.
            int maxMapId = this.frameId * (this.rows * this.columns);
            int mapId = maxMapId - this.rows * this.columns;
            for (int mapPosition = 1; mapPosition <= this.rows * this.columns; mapPosition++) {
                ++mapId;

                // Tile position n maps to index n - 1 in both the split images and the rotation
                // array.
                BufferedImage frameInFramedImage = dividedImages[mapPosition - 1];

                int rotation = this.randomFrameInFrameRotation[mapPosition - 1];
                if (rotation > 0) frameInFramedImage = ImageUtils.rotateImageByDegrees(frameInFramedImage, rotation);

                mapDataTasks.add(new MapDataGenerationTask(this.generationStateWrapper, this.compressorThreadLocal, mapId, frameInFramedImage));
            }

            // Waits for every tile task. A failure in any tile is rethrown unchecked and fails
            // this frame.
            for (MapDataGenerationTask task : invokeAll(mapDataTasks))
                try {
                    framesInFrame.add(task.get());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            // Each packet keeps the map id it was built with, so shuffling changes only the list
            // order, not which tile a packet draws.
            Collections.shuffle(framesInFrame, FastRandom.getFastRandom());

            AnimatedFramesEntityMetaListData animatedFramesEntityMetaListData = this.nullCordX.getCachedCaptchaManager().getAnimatedFramesEntityMetaData().getDataByRaC(this.rows, this.columns);

            // The metadata list for this grid size must hold at least as many entries as there are
            // GIF frames; otherwise get throws.
            CachedItemFrameRotationDataImpl itemFrameRotationData = animatedFramesEntityMetaListData.getData().get(this.frameId - 1);

            return new CachedFramesAnimatedFramedCaptchaImpl<>(this.frameId, Collections.unmodifiableList(framesInFrame), null, itemFrameRotationData);
        }

        @Override
        public int compareTo(GifFrameGenerationTask other) {
            int i;

            // With reverse set, the operands are swapped, so higher frame ids sort first.
            if (this.reverse) i = Integer.compare(other.getFrameId(), this.frameId);
            else i = Integer.compare(this.frameId, other.getFrameId());

            // equal frame ids are never reported as equal
            if (i == 0) i = -1;

            return i;
        }

        public GifFrameGenerationTask(NullCordXImpl nullCordX, GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, int frameId, int rows, int columns, int[] randomFrameInFrameRotation, BufferedImage image, boolean reverse) {
            this.nullCordX = nullCordX;
            this.generationStateWrapper = generationStateWrapper;
            this.compressorThreadLocal = compressorThreadLocal;
            this.frameId = frameId;
            this.rows = rows;
            this.columns = columns;
            this.randomFrameInFrameRotation = randomFrameInFrameRotation;
            this.image = image;
            this.reverse = reverse;
        }

        /**
         * Converts one tile image into a compressed map data packet under its assigned map id.
         */
        private static class MapDataGenerationTask extends RecursiveTask<CachedMapDataPacket> {
            private final GenerationStateWrapper generationStateWrapper;
            private final CompressorThreadLocal compressorThreadLocal;
            private final int mapId;
            private final BufferedImage image;

            @Override
            protected CachedMapDataPacket compute() {
                // An empty packet stands for a cancelled tile and is never filled in later.
                if (this.generationStateWrapper.isCancelled()) return new CachedMapDataPacket();

                ProtocolMapData map = MapPalette.imageToMapData(this.image);

                // The packet is built from the palette-converted tile and compressed with the
                // calling thread's compressor, so tiles running in parallel don't share one.
                return CachedMapDataPacket.create(new MapDataPacket(this.mapId, (byte) 0, map), this.compressorThreadLocal);
            }

            public MapDataGenerationTask(GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, int mapId, BufferedImage image) {
                this.generationStateWrapper = generationStateWrapper;
                this.compressorThreadLocal = compressorThreadLocal;
                this.mapId = mapId;
                this.image = image;
            }
        }

        public NullCordXImpl getNullCordX() {
            return this.nullCordX;
        }

        public GenerationStateWrapper getGenerationStateWrapper() {
            return this.generationStateWrapper;
        }

        public CompressorThreadLocal getCompressorThreadLocal() {
            return this.compressorThreadLocal;
        }

        public int getFrameId() {
            return this.frameId;
        }

        public int getRows() {
            return this.rows;
        }

        public int getColumns() {
            return this.columns;
        }

        public int[] getRandomFrameInFrameRotation() {
            return this.randomFrameInFrameRotation;
        }

        public BufferedImage getImage() {
            return this.image;
        }

        public boolean isReverse() {
            return this.reverse;
        }
    }
}
