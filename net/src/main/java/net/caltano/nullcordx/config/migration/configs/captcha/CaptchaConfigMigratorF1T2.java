/*
 * Turns a captcha config from layout 1 into layout 2, where an arithmetic answer layer template
 * holds a list of examples instead of one.
 */
package net.caltano.nullcordx.config.migration.configs.captcha;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.migration.ConfigMigratorHandler;

public class CaptchaConfigMigratorF1T2 implements ConfigMigratorHandler {

    @Override
    public int getTargetVersion() {
        return 1;
    }

    @Override
    public void migrate(Path path) {
        CaptchaSettingsV1 oldSettings = new CaptchaSettingsV1();
        oldSettings.load(path);

        CaptchaSettings newSettings = new CaptchaSettings();
        newSettings.load(path);

        // Templates are matched by name. An old template whose name has no entry in the new layout
        // is dropped.
        for (Map.Entry<String, CaptchaSettingsV1.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE> entry : oldSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATES.entrySet()) {
            CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATE data = newSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATES.get(entry.getKey());
            if (data != null) {
                // For example, old template "a" with example E becomes "a" with the list [E]. The
                // copy into ArrayList keeps the list mutable, unlike singletonList.
                data.ARITHMETIC_EXAMPLES = new ArrayList<>(Collections.singletonList(entry.getValue().ARITHMETIC_EXAMPLE));
            }
        }

        newSettings.CONFIG_VERSION = 2;

        newSettings.save(path);
    }
}
