/*
 * Builds a pick-style captcha by filling a grid of map tiles with pictures drawn from a randomly
 * chosen theme group plus some other groups, then turns each tile into a compressed map data
 * packet. generate picks the grid size and the groups, then places pictures of random span at
 * random cells until every cell holds a tile. It then runs one fork-join task per cell to build
 * the packets and records, for each map id, the group name of its tile. The static helpers share
 * one layout, in which cell (x, y) lives at index y * row + x.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.GenerationStateWrapper;
import net.caltano.nullcordx.antibot.captcha.painter.MapPalette;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache.CaptchaFileCacheType;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.GroupedImage;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedImage;
import net.caltano.nullcordx.api.utils.FastRandom;
import net.caltano.nullcordx.cache.CachedEntityFrameDataImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.PerRaCStorage;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesPickCaptchaImpl;
import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.ImageUtils;

public class PickCaptchaGenerationTask extends CaptchaGenerationTask<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> {

    /**
     * Groups keyed by name; a null map stops generation with a severe log entry and marks the
     * shared state cancelled.
     */
    private final Map<String, GroupedImage> groupedImages;

    public PickCaptchaGenerationTask(ForkJoinPool executor, Logger logger, NullCordXImpl nullCordX, GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, boolean force, CaptchaHolderImpl<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> holder, List<Color> colors, List<RenderLayer> groupedRenderLayers, List<RenderLayer> postRenderLayers, String cacheHash, CaptchaFileCacheType<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> cacheType, Map<String, GroupedImage> groupedImages) {
        super(executor, logger, nullCordX, generationStateWrapper, compressorThreadLocal, force, holder, colors, groupedRenderLayers, postRenderLayers, cacheHash, cacheType);
        this.groupedImages = groupedImages;
    }

    @Override
    public void generate(File cachedCaptchaFile) {
        if (this.groupedImages == null) {
            this.logger.log(Level.SEVERE, "Failed to generate pick captcha. Groups for captcha were not found. Make sure that you correctly set up the directory where the groups are located and that they also contain images.");
            this.generationStateWrapper.setCancelled(true);
            return;
        }

        Random rnd = FastRandom.getFastRandom();
        // The frame sets the grid: row is its x extent and column its y extent throughout the code
        // below.
        FrameSizes.Frame frame = PickCaptchaSettings.IMP.PICK_CAPTCHA.FRAME_SIZES.getRandomFrame(rnd);
        int row = frame.getRow();
        int column = frame.getColumn();

        List<GroupedImage> groups = new ArrayList<>(this.groupedImages.values());
        GroupedImage mainGroupTheme = groups.get(rnd.nextInt(groups.size()));
        // The main theme is removed first, so the extra picks below can only add other groups.
        // Picks are not removed, so repeats collapse in the set, and the captcha ends up with
        // between one and MAX_GROUPS_PER_CAPTCHA + 1 groups.
        groups.remove(mainGroupTheme);

        Set<GroupedImage> readyGroups = new HashSet<>();
        readyGroups.add(mainGroupTheme);

        int groupsCounts = PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_GROUPS_PER_CAPTCHA;
        for (int i = 0; i < groupsCounts && !groups.isEmpty(); i++) {
            readyGroups.add(groups.get(rnd.nextInt(groups.size())));
        }

        List<GroupedImage> readyGroupsList = new ArrayList<>(readyGroups);
        // Cells are stored by x within each y. For example, with row = 3 and column = 2, cell (2,
        // 1) sits at index 1 * 3 + 2 = 5.
        ImageData[] readyImages = new ImageData[row * column];
        RenderSession renderSession = new RenderSession();
        // Keeps drawing random cells until none is empty. An attempt that hits a filled cell, or
        // an area that does not fit, is simply retried. A 1 by 1 picture fits any empty cell, so
        // the grid can always be completed. The full null scan runs on every attempt.
        while (isArrayContainsNull(readyImages)) {
            if (this.generationStateWrapper.isCancelled()) return;

            int randomX = rnd.nextInt(row);
            int randomY = rnd.nextInt(column);
            ImageData randomImageLocation = readyImages[(randomY * row) + randomX];

            if (randomImageLocation != null) continue; // Image already exists on this location.

            GroupedImage group = readyGroupsList.get(rnd.nextInt(readyGroupsList.size()));
            List<ResizedImage> images = new ArrayList<>(group.getImages());
            ResizedImage randomResizedImage = images.get(rnd.nextInt(images.size()));
            PerRaCStorage<BufferedImage> randomPerRac = randomResizedImage.getStorage();

            // The span in cells runs from 1 to the configured maximum and is clamped to the grid,
            // so an oversized setting still yields a span that can fit.
            int randomSizeX = rnd.nextInt(PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_IMAGE_ROW) + 1;
            int randomSizeY = rnd.nextInt(PickCaptchaSettings.IMP.PICK_CAPTCHA.MAX_IMAGE_COLUMN) + 1;

            if (randomSizeX > row) randomSizeX = row;
            if (randomSizeY > column) randomSizeY = column;

            if (!canPlaceImage(readyImages, row, column, randomSizeX, randomSizeY, randomX, randomY)) // The image does not fit, we will look for suitable coordinates next time.
                continue;

            // The picture is fetched already scaled for this span and is then cut into one tile
            // per covered cell.
            BufferedImage randomImage = randomPerRac.getDataByRaC(randomSizeX, randomSizeY);
            Color randomColor = this.colors.get(rnd.nextInt(this.colors.size()));

            ImageData[] localImage = convertImageToImageData(randomImage, group, randomSizeX, randomSizeY, this.postRenderLayers, randomColor, rnd, renderSession);
            placeImageInsideImage(readyImages, row, localImage, randomSizeX, randomSizeY, randomX, randomY);
        }

        List<CachedMapDataPacket> frames = new ArrayList<>();
        List<MapDataGenerationTask> mapDataTasks = new ArrayList<>();
        Int2ObjectMap<String> answerPerMap = new Int2ObjectOpenHashMap<>();
        // Map ids start at 1, so cell index i becomes map id i + 1, and answerPerMap records which
        // group each map id shows.
        for (int mapId = 1; mapId <= row * column; mapId++) {
            ImageData imageData = readyImages[mapId - 1];
            mapDataTasks.add(new MapDataGenerationTask(this.generationStateWrapper, this.compressorThreadLocal, mapId, imageData.getImage()));
            answerPerMap.put(mapId, imageData.getName());
        }
        // invokeAll forks the tasks and returns them in list order; a failure in any one task
        // aborts the whole generation as an unchecked exception.
        for (MapDataGenerationTask task : invokeAll(mapDataTasks)) {
            try {
                frames.add(task.get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Shuffling only reorders the packets. Each packet keeps the map id it was built with, so
        // answerPerMap still matches.
        Collections.shuffle(frames, rnd);

        // Looked up by the same row and column as the grid, so the entity frames match the number
        // and layout of the maps.
        CachedEntityFrameDataImpl cachedEntityFrameData = this.nullCordX.getCachedCaptchaManager().getCachedEntityFrameData().getDataByRaC(row, column);
        CachedFramesPickCaptchaImpl<CachedMapDataPacket> cachedFrames = new CachedFramesPickCaptchaImpl<>(1, Collections.unmodifiableList(frames), cachedEntityFrameData, answerPerMap, mainGroupTheme.getName());
        // A cancelled generation releases what it built and leaves the holder and the cache file as
        // they were, since the map tasks then return empty packets.
        if (this.generationStateWrapper.isCancelled()) {
            cachedFrames.release();
            return;
        }
        this.holder.setNewCaptcha(null, cachedFrames);

        this.cacheType.saveCaptchaCache(null, ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED, cachedFrames, cachedCaptchaFile);
    }

    /**
     * Converts one tile to map palette data and wraps it in a compressed packet for its map id;
     * the generated constructor takes the four final fields in declaration order.
     */
    @RequiredArgsConstructor
    private static class MapDataGenerationTask extends RecursiveTask<CachedMapDataPacket> {

        private final GenerationStateWrapper generationStateWrapper;
        private final CompressorThreadLocal compressorThreadLocal;
        private final int mapId;
        private final BufferedImage image;

        @Override
        protected CachedMapDataPacket compute() {
            // Returns an empty packet when cancelled, and the cancellation check after invokeAll
            // then discards the whole result.
            if (this.generationStateWrapper.isCancelled()) return new CachedMapDataPacket();

            ProtocolMapData map = MapPalette.imageToMapData(this.image);

            return CachedMapDataPacket.create(new MapDataPacket(this.mapId, (byte) 0, map), this.compressorThreadLocal);
        }
    }

    /**
     * Returns true as soon as any slot is null; an empty array gives false.
     */
    private static <T> boolean isArrayContainsNull(T[] array) {
        for (T data : array) {
            if (data == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * rows and columns here are the x and y spans of the picture. Render layers run once on the
     * whole picture before it is split, so a single pass covers every tile, and a 1 by 1 picture
     * skips splitting. Every tile is labelled with the group name as its answer.
     */
    private static ImageData[] convertImageToImageData(BufferedImage image, GroupedImage groupedImage, int rows, int columns, List<RenderLayer> postRenderLayers, Color color, Random rnd, RenderSession renderSession) {
        if ((rows == 1) && (columns == 1)) {
            return new ImageData[] { new ImageData(groupedImage.getName(), applyRenderLayerForImage(image, postRenderLayers, color, rnd, renderSession)) };
        }

        ImageData[] imageData = new ImageData[rows * columns];
        BufferedImage[] splitImage = ImageUtils.splitImage(applyRenderLayerForImage(image, postRenderLayers, color, rnd, renderSession), rows, columns);
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = new ImageData(groupedImage.getName(), splitImage[i]);
        }
        return imageData;
    }

    private static BufferedImage applyRenderLayerForImage(BufferedImage image, List<RenderLayer> postRenderLayers, Color color, Random rnd, RenderSession renderSession) {
        return RenderLayer.renderCurrentLayers(image, postRenderLayers, color, rnd, renderSession);
    }

    /**
     * A picture fits only when its span fits the grid and every covered cell is both in bounds and
     * empty. For example, in a 3 by 2 grid a 2 by 2 picture at (1, 0) checks indices 1, 2, 4 and
     * 5.
     */
    private static boolean canPlaceImage(ImageData[] source, int sourceRows, int sourceColumns, int localRows, int localColumns, int localX, int localY) {
        if (localRows > sourceRows || localColumns > sourceColumns) return false;

        for (int x = 0; x < localRows; x++) {
            for (int y = 0; y < localColumns; y++) {
                if ((x + localX >= sourceRows) || (y + localY >= sourceColumns)) return false;

                int index = ((y + localY) * sourceRows) + (x + localX);
                if (index >= source.length) return false;

                ImageData currentImage = source[index];
                if (currentImage != null) return false;
            }
        }
        return true;
    }

    /**
     * sourceSize must be the grid's x extent. No bounds are checked here, so canPlaceImage must
     * have passed first. Tile (x, y) of the picture is read from local index y * localRows + x;
     * for the 2 by 2 picture at (1, 0), local tile 3 lands at grid index 5.
     */
    private static void placeImageInsideImage(ImageData[] source, int sourceSize, ImageData[] local, int localRows, int localColumns, int localX, int localY) {
        for (int x = 0; x < localRows; x++) {
            for (int y = 0; y < localColumns; y++) {
                source[((y + localY) * sourceSize) + (x + localX)] = local[(y * localRows) + x];
            }
        }
    }

    /**
     * Pairs a tile with the group name that serves as its answer; Lombok generates the
     * constructor, getters, equals and hashCode.
     */
    @Data
    private static final class ImageData {

        private final String name;
        private final BufferedImage image;
    }
}
