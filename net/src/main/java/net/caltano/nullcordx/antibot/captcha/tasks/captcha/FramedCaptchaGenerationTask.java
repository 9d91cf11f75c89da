/*
 * Renders a framed captcha: one image sized to a random grid of map canvases, cut into tiles, with
 * each tile turned into a compressed map-data packet in parallel. The RenderSession passed to
 * every layer is where the answer is read from after rendering. Map ids run from 1 to row*column
 * in tile order, and the packet list is shuffled afterwards, so only the id inside each packet
 * ties it to its grid position. Finished frames go to the holder and then to the cache file,
 * unless the shared cancel flag is set.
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
import net.caltano.nullcordx.cache.cachedframes.CachedFramesFramedCaptchaImpl;
import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.ImageUtils;

public class FramedCaptchaGenerationTask extends CaptchaGenerationTask<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> {
    public FramedCaptchaGenerationTask(ForkJoinPool executor, Logger logger, NullCordXImpl nullCordX, GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, boolean force, CaptchaHolderImpl<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> holder, List<Color> colors, List<RenderLayer> groupedRenderLayers, List<RenderLayer> postRenderLayers, String cacheHash, CaptchaFileCacheType<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> cacheType) {
        super(executor, logger, nullCordX, generationStateWrapper, compressorThreadLocal, force, holder, colors, groupedRenderLayers, postRenderLayers, cacheHash, cacheType);
    }

    @Override
    public void generate(File finalFile) {
        Random rnd = FastRandom.getFastRandom();
        // colors must not be empty: nextInt(0) throws, and compute then turns that into a cancel
        // of the whole run.
        Color randomColor = this.colors.get(rnd.nextInt(colors.size()));
        FrameSizes.Frame frame = FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.FRAME_SIZES.getRandomFrame(rnd);
        int row = frame.getRow();
        int column = frame.getColumn();
        // Width scales with row and height with column: a frame of row 3 and column 2 gives an
        // image of WIDTH*3 by HEIGHT*2, later split into 6 tiles.
        int width = MapCanvasConstants.WIDTH * row;
        int height = MapCanvasConstants.HEIGHT * column;
        RenderSession renderSession = new RenderSession();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Grouped layers draw first and post layers draw on their result, both with the same
        // color, random source and session.
        image = RenderLayer.renderCurrentLayers(image, groupedRenderLayers, randomColor, rnd, renderSession);
        image = RenderLayer.renderCurrentLayers(image, postRenderLayers, randomColor, rnd, renderSession);
        BufferedImage[] dividedImages = ImageUtils.splitImage(image, row, column);
        List<CachedMapDataPacket> frames = new ArrayList<>();
        List<MapDataGenerationTask> mapDataTasks = new ArrayList<>();
        // Ids start at 1, so tile index is mapId - 1.
        for (int mapId = 1; mapId <= row * column; mapId++) {
            BufferedImage dividedImage = dividedImages[mapId - 1];
            mapDataTasks.add(new MapDataGenerationTask(generationStateWrapper, compressorThreadLocal, mapId, dividedImage));
        }
        // invokeAll forks every tile task and waits for all of them; get then only rethrows a task
        // failure, which is wrapped and reaches compute as a cancel.
        for (MapDataGenerationTask task : this.invokeAll(mapDataTasks)) {
            try {
                frames.add(task.get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Shuffling with the same random source mixes the frame order; each packet still carries
        // its own map id.
        Collections.shuffle(frames, rnd);
        // Frame entity data is picked by the same row and column so its layout matches the number
        // of tiles.
        CachedEntityFrameDataImpl cachedEntityFrameData = this.nullCordX.getCachedCaptchaManager().getCachedEntityFrameData().getDataByRaC(row, column);
        // The frame list is wrapped unmodifiable before being handed to the holder and the cache.
        CachedFramesFramedCaptchaImpl<CachedMapDataPacket> cachedFrames = new CachedFramesFramedCaptchaImpl<>(1, Collections.unmodifiableList(frames), cachedEntityFrameData);
        AbstractCaptchaAnswerGenerator answer = renderSession.getAnswer();
        // A cancelled generation releases what it built and leaves the holder and the cache file as
        // they were, since the map tasks then return empty packets.
        if (generationStateWrapper.isCancelled()) {
            cachedFrames.release();
            return;
        }
        holder.setNewCaptcha(answer, cachedFrames);
        // answer can be null when no layer set one, in which case a null answer string is saved
        // with the frames.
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
            // Skips the palette conversion and compression when cancelled and returns an empty
            // packet, which generate later releases with the rest.
            if (this.generationStateWrapper.isCancelled())
                return new CachedMapDataPacket();
            ProtocolMapData map = MapPalette.imageToMapData(this.image);
            // Compression goes through the thread-local compressor, so each worker thread uses its
            // own instance.
            return CachedMapDataPacket.create(new MapDataPacket(this.mapId, (byte) 0, map), this.compressorThreadLocal);
        }
    }
}
