/*
 * Loads the animated hand captcha's resources, but only when the checking factories say that
 * captcha is needed: a set of gifs, a gif generator built over them, and the grouped and
 * post-render layer lists. The layer lists are resolved against the shared template map using the
 * given executor. Until load runs, or when the captcha is not needed, the getters return an empty
 * gif list, a null generator and empty layer lists.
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
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;

public class AnimatedHandCaptchaData implements CaptchaData {
    /**
     * Starts empty so callers never see null, and load replaces it outright rather than appending,
     * so a second load swaps in a fresh list.
     */
    private List<ResizedGif> animatedCaptchaGif = new ArrayList<>();
    /**
     * Stays null unless load runs with the animated hand captcha needed, so callers must make sure
     * load ran first.
     */
    private GifGenerator gifGenerator = null;
    /**
     * Both layer lists are final and load only appends to them, so calling load twice adds the
     * configured layers again.
     */
    private final List<RenderLayer> groupedRenderLayers = new ArrayList<>();
    private final List<RenderLayer> postRenderLayers = new ArrayList<>();

    @Override
    public void load(CheckingFactoriesImpl checkingFactories,
                     CaptchaDataSettings captchaDataSettings,
                     Map<String, RenderLayer> renderLayerTemplates,
                     ForkJoinPool executor,
                     NullCordXImpl nullCordX) {
        if (checkingFactories.isNeedGenerateAnimatedHandCaptcha()) {
            animatedCaptchaGif = captchaDataSettings.loadGifs(AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.GIFS_PATH,
                    1, 1, 1, 1);
            // Holds the checksums of the gifs just loaded; identical checksums collapse into one
            // entry.
            Set<String> currentHashed = new HashSet<>();
            for (ResizedGif resizedGif : animatedCaptchaGif) {
                currentHashed.add(resizedGif.getChecksum());
            }
            // Runs after loading so that the set covers every gif now in use; the callback logs,
            // at INFO, the count of deleted files it is given.
            CacheCleanupUtils.doCleanup(nullCordX.getLogger(), CaptchaDataSettings.GLOBAL_GIFS_CACHE_DIRECTORY, currentHashed,
                    (logger, count) -> logger.log(Level.INFO,
                            "Deleted " + count + " outdated cached gif files."));
            nullCordX.sendDebugLogIfEnabled("Loaded " + animatedCaptchaGif.size() + " gifs");

            // When no shadow layers are configured, null rather than an empty list is passed on.
            // The shadow layers are loaded even when the glowing circle is off, and they then go
            // unused.
            List<RenderLayer> circleShadowBackground = null;
            List<RenderLayer> renderLayers = captchaDataSettings.loadGroupedLayers(
                    AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.GLOWING_CIRCLE.SHADOW_RENDER_LAYERS,
                    renderLayerTemplates, executor);
            if (!renderLayers.isEmpty()) {
                circleShadowBackground = renderLayers;
                nullCordX.sendDebugLogIfEnabled("Using animatedHandCaptcha circleShadowBackground " + circleShadowBackground + " render groups");
            }

            // The glowing-circle generator takes the circle settings and the shadow layers, which
            // may be null. The simple one takes only the gifs, the offset and the frame count.
            if (AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.GLOWING_CIRCLE.ENABLED) {
                gifGenerator = new GlowingCircleGifGenerator(animatedCaptchaGif,
                        AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.GLOWING_CIRCLE,
                        AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.IMAGE_OFFSET,
                        circleShadowBackground,
                        AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.FRAMES_COUNT);
            } else {
                gifGenerator = new SimpleGifGenerator(animatedCaptchaGif,
                        AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.IMAGE_OFFSET, AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.FRAMES_COUNT);
            }

            groupedRenderLayers.addAll(
                    captchaDataSettings.loadGroupedLayers(
                            AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.RENDER_LAYER_GROUPS,
                            renderLayerTemplates, executor));
            postRenderLayers.addAll(
                    captchaDataSettings.loadRenderLayers(AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.POST_RENDER,
                            renderLayerTemplates, executor));

            nullCordX.sendDebugLogIfEnabled("Using animatedHandCaptcha " + groupedRenderLayers + " render groups");
            nullCordX.sendDebugLogIfEnabled("Using animatedHandCaptcha " + postRenderLayers + " post render");
        }
    }

    /**
     * Returns the live list held here, which is the same list handed to the generator.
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
