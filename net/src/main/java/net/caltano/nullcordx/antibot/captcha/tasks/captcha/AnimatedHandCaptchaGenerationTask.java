/*
 * Builds an animated captcha shown on a single map: a map-sized base image is drawn, the
 * GifGenerator expands it into frames, and each frame becomes a map data packet. generate draws
 * post layers on every frame, runs one GifFrameGenerationTask per frame through invokeAll, sorts
 * them by frame id (descending when reverse is set) and collects their packets in that order. The
 * render session is shared across all drawing, and its answer is stored with the frames in the
 * holder and the file cache. The shared GenerationStateWrapper is checked in each task and again
 * before storing, so a cancelled run ends with empty packets and no update.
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
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesImpl;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;
import net.caltano.nullcordx.utils.ImageUtils;

/**
 * The cached result is one flat list of packets, one per gif frame, in playback order.
 */
public class AnimatedHandCaptchaGenerationTask extends CaptchaGenerationTask<CachedFramesImpl<CachedMapDataPacket>> {
    private final GifGenerator gifGenerator;
    private final boolean reverse;

    public AnimatedHandCaptchaGenerationTask(ForkJoinPool executor, Logger logger, NullCordXImpl nullCordX,
                                             GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal,
                                             boolean force, CaptchaHolderImpl<CachedFramesImpl<CachedMapDataPacket>> holder,
                                             List<Color> colors, List<RenderLayer> groupedRenderLayers, List<RenderLayer> postRenderLayers, String cacheHash,
                                             CaptchaFileCacheType<CachedFramesImpl<CachedMapDataPacket>> cacheType, GifGenerator gifGenerator, boolean reverse) {
        super(executor, logger, nullCordX, generationStateWrapper, compressorThreadLocal, force, holder, colors, groupedRenderLayers, postRenderLayers, cacheHash, cacheType);
        this.gifGenerator = gifGenerator;
        this.reverse = reverse;
    }

    @Override
    public void generate(File cachedCaptchaFile) {
        Random rnd = FastRandom.getFastRandom();

        Color randomColor = colors.get(rnd.nextInt(colors.size()));
        RenderSession renderSession = new RenderSession();
        // The canvas is exactly one map in size, so no splitting into tiles is needed.
        BufferedImage image = RenderLayer.renderCurrentLayers(new BufferedImage(MapCanvasConstants.WIDTH, MapCanvasConstants.HEIGHT, BufferedImage.TYPE_INT_ARGB),
                groupedRenderLayers,
                randomColor,
                rnd,
                renderSession);

        List<CachedMapDataPacket> frames = new ArrayList<>();
        List<GifFrameGenerationTask> gifFrameTasks = new ArrayList<>();
        // The gif generator receives the base image and the chosen colour as an RGB int, and
        // shares the render session used for the base layers.
        BufferedGif randomGif = gifGenerator.generate(image, randomColor.getRGB(), rnd, renderSession);

        int frameId = 1;
        for (BufferedImage frame : randomGif.getFrames()) {
            BufferedImage copiedFrame = ImageUtils.copyImage(frame);
            // Post layers are drawn on each frame separately, with the same colour, random source
            // and session as the base image.
            copiedFrame = RenderLayer.renderCurrentLayers(
                    copiedFrame,
                    postRenderLayers,
                    randomColor,
                    rnd,
                    renderSession
            );

            // frameId starts at 1 and grows by one per frame; it only decides sort order here.
            gifFrameTasks.add(new GifFrameGenerationTask(generationStateWrapper, compressorThreadLocal, frameId, copiedFrame, reverse));
            frameId++;
        }

        // invokeAll runs every frame task and waits; sorting then places them by frame id, for
        // example 3, 2, 1 when reverse is set.
        List<GifFrameGenerationTask> unsortedFrames = new ArrayList<>(invokeAll(gifFrameTasks));
        Collections.sort(unsortedFrames);

        for (GifFrameGenerationTask task : unsortedFrames) {
            try {
                // A failure in any frame task is rethrown as a RuntimeException, ending generate
                // before the holder or cache file is touched.
                frames.add(task.get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        CachedFramesImpl<CachedMapDataPacket> readyPacket = new CachedFramesImpl<>(1, Collections.unmodifiableList(frames));

        // The answer may be null, in which case null is also written to the file cache.
        AbstractCaptchaAnswerGenerator answer = renderSession.getAnswer();
        // A cancelled generation releases what it built and leaves the holder and the cache file as
        // they were, since the frame tasks then return empty packets.
        if (generationStateWrapper.isCancelled()) {
            readyPacket.release();
            return;
        }
        // The holder is only updated after the cancel check, so a cancelled run keeps the current
        // captcha in place.
        holder.setNewCaptcha(answer, readyPacket);

        cacheType.saveCaptchaCache(
                answer != null ? answer.getAnswer() : null,
                ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED,
                readyPacket,
                cachedCaptchaFile
        );
    }

    /**
     * Converts one finished gif frame into a compressed map data packet and carries its frame id
     * for sorting.
     */
    private static class GifFrameGenerationTask extends RecursiveTask<CachedMapDataPacket> implements Comparable<GifFrameGenerationTask> {
        private final GenerationStateWrapper generationStateWrapper;
        private final CompressorThreadLocal compressorThreadLocal;
        private final int frameId;
        private final BufferedImage image;
        private final boolean reverse;

        @Override
        protected CachedMapDataPacket compute() {
            // A cancelled run returns an empty packet instead of converting the image.
            if (generationStateWrapper.isCancelled()) return new CachedMapDataPacket();

            ProtocolMapData map = MapPalette.imageToMapData(image);
            // Every frame is sent with map id 0, so all frames target the same map.
            return CachedMapDataPacket.create(
                    new MapDataPacket(
                            0,
                            (byte) 0,
                            map
                    ),
                    compressorThreadLocal
            );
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

        public GifFrameGenerationTask(GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, int frameId, BufferedImage image, boolean reverse) {
            this.generationStateWrapper = generationStateWrapper;
            this.compressorThreadLocal = compressorThreadLocal;
            this.frameId = frameId;
            this.image = image;
            this.reverse = reverse;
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

        public BufferedImage getImage() {
            return image;
        }

        public boolean isReverse() {
            return reverse;
        }
    }
}
