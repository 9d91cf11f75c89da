/*
 * Renders a captcha onto a single map canvas and turns it into one compressed map packet with map
 * id 0. Grouped and post layers draw in turn with one random color and a RenderSession that
 * supplies the answer. Unlike the framed tasks, the holder receives the new captcha before the
 * cancel check, so only the save to the cache file is skipped when the run is cancelled.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;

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
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.utils.CompressorThreadLocal;

public class HandCaptchaGenerationTask extends CaptchaGenerationTask<CachedMapDataPacket> {
    public HandCaptchaGenerationTask(ForkJoinPool executor, Logger logger, NullCordXImpl nullCordX, GenerationStateWrapper generationStateWrapper, CompressorThreadLocal compressorThreadLocal, boolean force, CaptchaHolderImpl<CachedMapDataPacket> holder, List<Color> colors, List<RenderLayer> groupedRenderLayers, List<RenderLayer> postRenderLayers, String cacheHash, CaptchaFileCacheType<CachedMapDataPacket> cacheType) {
        super(executor, logger, nullCordX, generationStateWrapper, compressorThreadLocal, force, holder, colors, groupedRenderLayers, postRenderLayers, cacheHash, cacheType);
    }

    @Override
    public void generate(File finalFile) {
        Random rnd = FastRandom.getFastRandom();
        // colors must not be empty, since nextInt(0) throws and compute then cancels the run.
        Color randomColor = this.colors.get(rnd.nextInt(colors.size()));
        RenderSession renderSession = new RenderSession();
        // Only one canvas is drawn, so no splitting or parallel subtasks are needed.
        BufferedImage image = new BufferedImage(MapCanvasConstants.WIDTH, MapCanvasConstants.HEIGHT, BufferedImage.TYPE_INT_ARGB);
        image = RenderLayer.renderCurrentLayers(image, groupedRenderLayers, randomColor, rnd, renderSession);
        image = RenderLayer.renderCurrentLayers(image, postRenderLayers, randomColor, rnd, renderSession);
        ProtocolMapData map = MapPalette.imageToMapData(image);
        MapDataPacket packet = new MapDataPacket(0, (byte) 0, map);
        CachedMapDataPacket readyPacket = CachedMapDataPacket.create(packet, this.compressorThreadLocal);
        AbstractCaptchaAnswerGenerator answer = renderSession.getAnswer();
        // The holder is updated even if the run was cancelled during rendering.
        this.holder.setNewCaptcha(answer, readyPacket);
        if (this.generationStateWrapper.isCancelled())
            return;
        // A null answer is written as a null string; finalFile is null when the cache type has no
        // file name.
        this.cacheType.saveCaptchaCache(answer != null ? answer.getAnswer() : null, ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED, readyPacket, finalFile);
    }
}
