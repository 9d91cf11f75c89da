/*
 * Builds an animated puzzle captcha spread over a grid of item frames: one base image is drawn for
 * a randomly chosen grid size, the GifGenerator turns it into gif frames, and each frame is cut
 * into tiles that become map data packets. generate runs one GifFrameGenerationTask per gif frame
 * through invokeAll, and each of those runs one MapDataGenerationTask per tile, so work fans out
 * two levels deep and is gathered back in frame order. Every frame task reads the same per-tile
 * rotation array, so a given tile is turned the same way in every gif frame. The shared
 * GenerationStateWrapper is checked at each level, and a cancelled run produces empty results and
 * leaves the holder and cache file untouched.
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
import net.caltano.nullcordx.cache.cachedframes.CachedFramesAnimatedFramedPuzzleImpl;
import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.ImageUtils;

/**
 * The cached result nests two levels: an outer object holding one inner cached-frames object per
 * gif frame, each of which holds that frame's tile packets.
 */
public class AnimatedFramedPuzzleGenerationTask extends CaptchaGenerationTask<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> {
    private final GifGenerator gifGenerator;
    /**
     * Decides whether gif frames are sorted by ascending or descending frame id before they are
     * collected.
     */
    private final boolean reverse;

    public AnimatedFramedPuzzleGenerationTask(ForkJoinPool executor, Logger logger, NullCordXImpl nullCordX,
                                              GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal,
                                              boolean force, CaptchaHolderImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> holder,
                                              List<Color> colors, List<RenderLayer> groupedRenderLayers, List<RenderLayer> postRenderLayers, String cacheHash,
                                              CaptchaFileCacheType<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> cacheType, GifGenerator gifGenerator, boolean reverse) {
        super(executor, logger, nullCordX, generationStateWrapper, compressorThreadLocal, force, holder, colors, groupedRenderLayers, postRenderLayers, cacheHash, cacheType);
        this.gifGenerator = gifGenerator;
        this.reverse = reverse;
    }

    @Override
    public void generate(File cachedCaptchaFile) {
        Random rnd = FastRandom.getFastRandom();

        Color randomColor = colors.get(rnd.nextInt(colors.size()));
        // The grid size is drawn from the configured frame sizes with the same random source used
        // for everything else in this run.
        FrameSizes.Frame frame = AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getRandomFrame(rnd);
        int row = frame.getRow();
        int column = frame.getColumn();
        // Row multiplies the width and column multiplies the height, so a frame with row 2 and
        // column 3 gives a canvas two map widths wide and three map heights tall.
        int width = MapCanvasConstants.WIDTH * row;
        int height = MapCanvasConstants.HEIGHT * column;

        RenderSession renderSession = new RenderSession();
        // The same renderSession is handed to the gif generator and to every post-layer pass
        // below, and its answer is read only after all drawing is done.
        BufferedImage image = RenderLayer.renderCurrentLayers(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB),
                groupedRenderLayers,
                randomColor,
                rnd,
                renderSession);

        // Now render the image in parts in different item frames
        List<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> frames = new ArrayList<>();

        // Generate frame in frame rotation
        int[] randomFrameInFrameRotation = new int[row * column];
        // Keys here are 1-based tile positions, while the array above is indexed from 0 for the
        // same tiles.
        Int2ObjectMap<ProtocolItemFrameRotationType> rotations = new Int2ObjectOpenHashMap<>();

        for (int i = 0; i < row * column; i++) {
            // nextInt(3) + 1 yields 1 to 3, so the rotation is never 0 degrees.
            int randomRotation = 90 * (rnd.nextInt(3) + 1); //90, 180, 270
            randomFrameInFrameRotation[i] = randomRotation;

            // The degree value is mapped to a protocol rotation type and kept in the map that goes
            // into the outer cached object, while the degrees themselves go to the frame tasks for
            // rotating the tile images.
            ProtocolItemFrameRotationType rightRotationType = ProtocolItemFrameRotationType.findRotation(ProtocolItemFrameRotationType.degreesToType(randomRotation));
            rotations.put(i + 1, rightRotationType);
        }

        List<GifFrameGenerationTask> gifFrameTasks = new ArrayList<>();
        // The gif generator receives the base image and the chosen colour as an RGB int.
        BufferedGif randomGif = gifGenerator.generate(image, randomColor.getRGB(), rnd, renderSession);

        int frameId = 1;
        for (BufferedImage bufferedImageFrame : randomGif.getFrames()) {
            // Post layers are drawn on the result of copyImage, not on the frame object returned
            // by getFrames.
            BufferedImage copiedFrame = ImageUtils.copyImage(bufferedImageFrame);
            copiedFrame = RenderLayer.renderCurrentLayers(
                    copiedFrame,
                    postRenderLayers,
                    randomColor,
                    rnd,
                    renderSession
            );


            // frameId starts at 1 and grows by one per gif frame; each task uses it to pick its
            // block of map ids and its entry in the per-frame rotation data.
            gifFrameTasks.add(new GifFrameGenerationTask(nullCordX, generationStateWrapper, compressorThreadLocal, frameId, row, column, randomFrameInFrameRotation, copiedFrame, reverse));
            frameId++;
        }

        // invokeAll runs the frame tasks and waits for them; sorting then puts them in frame id
        // order, for example frames 1, 2, 3 come out as 3, 2, 1 when reverse is set.
        List<GifFrameGenerationTask> unsortedFrames = new ArrayList<>(invokeAll(gifFrameTasks));
        Collections.sort(unsortedFrames);

        for (GifFrameGenerationTask task : unsortedFrames) {
            try {
                // Any failure from a frame task is rethrown as a RuntimeException, which ends
                // generate before the holder or cache file is changed.
                frames.add(task.get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Entity frame data is looked up by the same row and column as the grid size.
        CachedEntityFrameDataImpl cachedEntityFrameData = nullCordX.getCachedCaptchaManager().getCachedEntityFrameData().getDataByRaC(row, column);
        // The outer object carries the entity data and rotations, and passes null for the
        // per-frame rotation data that only the inner objects carry.
        CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> cachedFrames = new CachedFramesAnimatedFramedPuzzleImpl<>(
                1,
                Collections.unmodifiableList(frames),
                cachedEntityFrameData,
                rotations,
                null
        );

        // The answer may be null, in which case null is also written to the file cache.
        AbstractCaptchaAnswerGenerator answer = renderSession.getAnswer();
        // A cancelled generation releases what it built and leaves the holder and the cache file as
        // they were, since the gif frame tasks then return empty frames.
        if (generationStateWrapper.isCancelled()) {
            cachedFrames.release();
            return;
        }
        // The holder only receives the captcha after the cancel check, so a cancelled run never
        // replaces the current captcha.
        holder.setNewCaptcha(answer, cachedFrames);

        cacheType.saveCaptchaCache(
                answer != null ? answer.getAnswer() : null,
                ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED,
                cachedFrames,
                cachedCaptchaFile
        );
    }

    /**
     * Splits one gif frame into rows times columns tiles, rotates each tile, converts them in
     * parallel and returns them shuffled, tagged with the frame id and that frame's rotation data.
     */
    private static class GifFrameGenerationTask extends RecursiveTask<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>> implements Comparable<GifFrameGenerationTask> {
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
        protected CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket> compute() {
            // A cancelled task still returns an object carrying its frameId, but with an empty
            // tile list and no rotation data.
            if (generationStateWrapper.isCancelled()) {
                return new CachedFramesAnimatedFramedPuzzleImpl<>(frameId, Collections.unmodifiableList(new ArrayList<>()),
                        null, null, null);
            }

            // Tiles are taken by index mapPosition - 1, so the split must produce at least rows
            // times columns images.
            BufferedImage[] dividedImages = ImageUtils.splitImage(image, rows, columns);
            List<CachedMapDataPacket> framesInFrame = new ArrayList<>();
            List<MapDataGenerationTask> mapDataTasks = new ArrayList<>();

            // Each gif frame uses its own block of map ids
            int maxMapId = frameId * (rows * columns);
            // Each gif frame gets its own block of ids; with 2 rows and 2 columns, frame 1 starts
            // at 0 and hands out 1 to 4, frame 3 starts at 8 and hands out 9 to 12, so no two
            // tiles in the gif share an id.
            int mapId = maxMapId - (rows * columns);

            for (int mapPosition = 1; mapPosition <= (rows * columns); mapPosition++) {
                ++mapId;

                BufferedImage frameInFramedImage = dividedImages[mapPosition - 1];
                int rotation = randomFrameInFrameRotation[mapPosition - 1];
                // The tile is turned by the degrees chosen in generate for this position, which
                // are the same in every gif frame.
                if (rotation > 0)
                    frameInFramedImage = ImageUtils.rotateImageByDegrees(frameInFramedImage, rotation);

                mapDataTasks.add(
                        new MapDataGenerationTask(
                                generationStateWrapper,
                                compressorThreadLocal,
                                mapId,
                                frameInFramedImage
                        )
                );
            }

            // Packets are collected in tile order here and only shuffled afterwards.
            for (MapDataGenerationTask task : invokeAll(mapDataTasks)) {
                try {
                    framesInFrame.add(task.get());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Randomize the indexes
            Collections.shuffle(framesInFrame, FastRandom.getFastRandom());

            // Per-frame rotation data is looked up by grid size and then indexed with frameId - 1,
            // so the list needs at least as many entries as the gif has frames.
            AnimatedFramesEntityMetaListData animatedFramesEntityMetaListData = nullCordX.getCachedCaptchaManager().getAnimatedFramesEntityMetaData().getDataByRaC(rows, columns);
            CachedItemFrameRotationDataImpl itemFrameRotationData = animatedFramesEntityMetaListData.getData().get(frameId - 1);

            // The inner object carries the shuffled tiles and this frame's rotation data, leaving
            // entity data and the rotation map to the outer object.
            return new CachedFramesAnimatedFramedPuzzleImpl<>(frameId, Collections.unmodifiableList(framesInFrame),
                    null, null, itemFrameRotationData);
        }

        @Override
        public int compareTo(GifFrameGenerationTask other) {
            int i;
            if (reverse) {
                i = Integer.compare(other.getFrameId(), frameId);
            } else {
                i = Integer.compare(frameId, other.getFrameId());
            }

            if (i == 0) {
                i = -1;
            }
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

        public NullCordXImpl getNullCordX() {
            return nullCordX;
        }

        public GenerationStateWrapper getGenerationStateWrapper() {
            return generationStateWrapper;
        }

        public CompressorThreadLocal getCompressorThreadLocal() {
            return compressorThreadLocal;
        }

        public int getFrameId() {
            return frameId;
        }

        public int getRows() {
            return rows;
        }

        public int getColumns() {
            return columns;
        }

        public int[] getRandomFrameInFrameRotation() {
            return randomFrameInFrameRotation;
        }

        public BufferedImage getImage() {
            return image;
        }

        public boolean isReverse() {
            return reverse;
        }

        /**
         * Converts one tile to map colours through MapPalette and wraps it in a compressed map
         * data packet under the map id assigned by the frame task.
         */
        private static class MapDataGenerationTask extends RecursiveTask<CachedMapDataPacket> {
            private final GenerationStateWrapper generationStateWrapper;
            private final CompressorThreadLocal compressorThreadLocal;
            private final int mapId;
            private final BufferedImage image;

            @Override
            protected CachedMapDataPacket compute() {
                // A cancelled run returns an empty packet instead of converting the tile.
                if (generationStateWrapper.isCancelled()) return new CachedMapDataPacket();

                ProtocolMapData map = MapPalette.imageToMapData(image);
                return CachedMapDataPacket.create(
                        new MapDataPacket(
                                mapId,
                                (byte) 0,
                                map
                        ),
                        compressorThreadLocal
                );
            }

            public MapDataGenerationTask(GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, int mapId, BufferedImage image) {
                this.generationStateWrapper = generationStateWrapper;
                this.compressorThreadLocal = compressorThreadLocal;
                this.mapId = mapId;
                this.image = image;
            }
        }
    }


}
