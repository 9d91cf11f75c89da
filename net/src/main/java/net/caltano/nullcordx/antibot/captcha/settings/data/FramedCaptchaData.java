/*
 * Holds the grouped and post-render layer lists for the framed captcha. load fills them only when
 * the checking factories report that framed captchas must be generated. Both lists are resolved
 * from the framed captcha settings against the shared template map using the given executor, then
 * written to the debug log. Until load runs, or when the captcha is not needed, both getters
 * return empty lists.
 */
package net.caltano.nullcordx.antibot.captcha.settings.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.settings.CaptchaDataSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;

public class FramedCaptchaData implements CaptchaData {
    /**
     * These final lists are only ever appended to by load, so a repeated load adds the configured
     * layers a second time.
     */
    private final List<RenderLayer> groupedRenderLayers = new ArrayList<>();
    private final List<RenderLayer> postRenderLayers = new ArrayList<>();

    @Override
    public void load(CheckingFactoriesImpl checkingFactories,
                     CaptchaDataSettings captchaDataSettings,
                     Map<String, RenderLayer> renderLayerTemplates,
                     ForkJoinPool executor,
                     NullCordXImpl nullCordX) {
        if (checkingFactories.isNeedGenerateFramedCaptcha()) {
            groupedRenderLayers.addAll(
                    captchaDataSettings.loadGroupedLayers(
                            FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.RENDER_LAYER_GROUPS,
                            renderLayerTemplates,
                            executor
                    )
            );
            postRenderLayers.addAll(
                    captchaDataSettings.loadRenderLayers(
                            FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.POST_RENDER,
                            renderLayerTemplates,
                            executor
                    )
            );
            nullCordX.sendDebugLogIfEnabled("Using framedCaptcha " + groupedRenderLayers + " render groups");
            nullCordX.sendDebugLogIfEnabled("Using framedCaptcha " + postRenderLayers + " post render");
        }
    }

    /**
     * Returns the internal list itself rather than a copy, so anything the caller changes is seen
     * here too.
     */
    public List<RenderLayer> getGroupedRenderLayers() {
        return groupedRenderLayers;
    }

    public List<RenderLayer> getPostRenderLayers() {
        return postRenderLayers;
    }
}
