/*
 * Holds the resources for the animated framed puzzle: the resized gifs, a gif generator over them,
 * and the grouped and post-render layers. load reads AnimatedFramedPuzzleSettings and does nothing
 * unless the checking factories ask for this puzzle. In that case the lists stay empty and the
 * generator null. Gifs come first since the cache cleanup and the chosen generator both take them.
 */
package net.caltano.nullcordx.antibot.captcha.settings.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.gifgenerator.GifGenerator;
import net.caltano.nullcordx.antibot.captcha.gifgenerator.GlowingCircleGifGenerator;
import net.caltano.nullcordx.antibot.captcha.gifgenerator.SimpleGifGenerator;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.settings.CaptchaDataSettings;
import net.caltano.nullcordx.antibot.captcha.tasks.CacheCleanupUtils;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedGif;

import static net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings.IMP;

public class AnimatedFramedPuzzleData implements CaptchaData {
    /**
     * Reassigned by load rather than appended to; the empty default keeps the getter from
     * returning null after an early return.
     */
    private List<ResizedGif> animatedCaptchaGif = new ArrayList<>();
    /**
     * Null until load passes the early return.
     */
    private GifGenerator gifGenerator = null;
    /**
     * Final, filled by addAll, so repeated load calls keep appending.
     */
    private final List<RenderLayer> groupedRenderLayers = new ArrayList<>();
    private final List<RenderLayer> postRenderLayers = new ArrayList<>();

    @Override
    public void load(CheckingFactoriesImpl checkingFactories, CaptchaDataSettings captchaDataSettings,
                     Map<String, RenderLayer> renderLayerTemplates, ForkJoinPool executor,
                     NullCordXImpl nullCordX) {
        if (!checkingFactories.isNeedGenerateAnimatedFramedPuzzle()) {
            return;
        }
        // Loads gifs across the row and column range set in FRAME_SIZES.
        this.animatedCaptchaGif = captchaDataSettings.loadGifs(IMP.ANIMATED_FRAMED_PUZZLE.GIFS_PATH,
                IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMinRow(),
                IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMaxRow(),
                IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMinColumn(),
                IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMaxColumn());
        // cleanup gif cache
        Set<String> currentHashed = new HashSet<>();
        // The checksums of the loaded gifs form the current set given to cleanup of the shared gif
        // cache directory; its callback logs the count of outdated files deleted.
        for (ResizedGif resizedGif : animatedCaptchaGif) {
            currentHashed.add(resizedGif.getChecksum());
        }
        CacheCleanupUtils.doCleanup(nullCordX.getLogger(), CaptchaDataSettings.GLOBAL_GIFS_CACHE_DIRECTORY, currentHashed,
                (logger, count) -> logger.log(Level.INFO, "Deleted " + count + " outdated cached gif files."));
        nullCordX.sendDebugLogIfEnabled("Loaded " + this.animatedCaptchaGif.size() + " gifs");
        List<RenderLayer> circleShadowBackground = null;
        List<RenderLayer> renderLayers = captchaDataSettings.loadGroupedLayers(IMP.ANIMATED_FRAMED_PUZZLE.GLOWING_CIRCLE.SHADOW_RENDER_LAYERS, renderLayerTemplates, executor);
        // When no shadow layers load, circleShadowBackground stays null, and that null is what the
        // glowing-circle generator receives.
        if (!renderLayers.isEmpty()) {
            circleShadowBackground = renderLayers;
            nullCordX.sendDebugLogIfEnabled("Using animatedHandCaptcha circleShadowBackground " + circleShadowBackground + " render groups");
        }
        // GLOWING_CIRCLE.ENABLED picks the generator; the simple one takes the same gifs, offset
        // and frame count but never the shadow layers.
        if (IMP.ANIMATED_FRAMED_PUZZLE.GLOWING_CIRCLE.ENABLED) {
            this.gifGenerator = new GlowingCircleGifGenerator(this.animatedCaptchaGif, IMP.ANIMATED_FRAMED_PUZZLE.GLOWING_CIRCLE,
                    IMP.ANIMATED_FRAMED_PUZZLE.IMAGE_OFFSET, circleShadowBackground,
                    IMP.ANIMATED_FRAMED_PUZZLE.FRAMES_COUNT);
        } else {
            this.gifGenerator = new SimpleGifGenerator(this.animatedCaptchaGif, IMP.ANIMATED_FRAMED_PUZZLE.IMAGE_OFFSET, IMP.ANIMATED_FRAMED_PUZZLE.FRAMES_COUNT);
        }
        this.groupedRenderLayers.addAll(captchaDataSettings.loadGroupedLayers(IMP.ANIMATED_FRAMED_PUZZLE.RENDER_LAYER_GROUPS, renderLayerTemplates, executor));
        this.postRenderLayers.addAll(captchaDataSettings.loadRenderLayers(IMP.ANIMATED_FRAMED_PUZZLE.POST_RENDER, renderLayerTemplates, executor));
        nullCordX.sendDebugLogIfEnabled("Using animatedFramedPuzzle " + this.groupedRenderLayers + " render groups");
        nullCordX.sendDebugLogIfEnabled("Using animatedFramedPuzzle " + this.postRenderLayers + " post render");
    }

    /**
     * Each getter returns its field directly, so callers share the live lists.
     */
    public List<ResizedGif> getAnimatedCaptchaGif() {
        return animatedCaptchaGif;
    }

    public GifGenerator getGifGenerator() {
        return gifGenerator;
    }

    public List<RenderLayer> getGroupedRenderLayers() {
        return groupedRenderLayers;
    }

    public List<RenderLayer> getPostRenderLayers() {
        return postRenderLayers;
    }
}
