/*
 * Holds only the post-render layers for the pick captcha; unlike the other holders it loads no
 * grouped layers. load fills the list from the pick captcha settings when the checking factories
 * say the pick captcha is needed, then logs it in debug mode. Otherwise the list stays empty.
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
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;

public class PickCaptchaData implements CaptchaData {
    /**
     * Appended to rather than replaced, so each call to load adds the configured layers again.
     */
    private final List<RenderLayer> postRenderLayers = new ArrayList<>();

    @Override
    public void load(CheckingFactoriesImpl checkingFactories,
                     CaptchaDataSettings captchaDataSettings,
                     Map<String, RenderLayer> renderLayerTemplates,
                     ForkJoinPool executor,
                     NullCordXImpl nullCordX) {
        if (checkingFactories.isNeedGeneratePickCaptcha()) {
            postRenderLayers.addAll(
                    captchaDataSettings.loadRenderLayers(
                            PickCaptchaSettings.IMP.PICK_CAPTCHA.POST_RENDER,
                            renderLayerTemplates,
                            executor
                    )
            );
            nullCordX.sendDebugLogIfEnabled("Using pickCaptcha " + postRenderLayers + " post render");
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<RenderLayer> getPostRenderLayers() {
        return postRenderLayers;
    }
}
