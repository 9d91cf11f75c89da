/*
 * Contract for each per-captcha data holder: load receives the checking factories, the settings
 * loader, the named render-layer templates, the executor and the main instance, and fills the
 * holder's own state from them.
 */
package net.caltano.nullcordx.antibot.captcha.settings.data;

import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.settings.CaptchaDataSettings;

public interface CaptchaData {
    void load(CheckingFactoriesImpl checkingFactories,
              CaptchaDataSettings captchaDataSettings,
              Map<String, RenderLayer> renderLayerTemplates,
              ForkJoinPool executor,
              NullCordXImpl nullCordX);
}
