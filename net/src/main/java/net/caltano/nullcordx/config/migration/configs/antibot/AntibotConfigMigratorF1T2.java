/*
 * Turns an antibot config from layout 1 into layout 2. It loads the file twice, as the old and the
 * new layout, then carries over values that moved. The nickname limiter's patterns become the
 * attributes limiter's nickname patterns. The country and ASN limiters' download URL and license
 * key move under API_URL. Then it stamps version 2 and overwrites the file.
 */
package net.caltano.nullcordx.config.migration.configs.antibot;

import java.nio.file.Path;

import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.migration.ConfigMigratorHandler;

public class AntibotConfigMigratorF1T2 implements ConfigMigratorHandler {

    @Override
    public int getTargetVersion() {
        return 1;
    }

    @Override
    public void migrate(Path path) {
        AntibotSettingsV1 oldSettings = new AntibotSettingsV1();
        oldSettings.load(path);

        AntibotSettings newSettings = new AntibotSettings();
        // Both loads happen before the save, so the old values come from the original file. Any
        // field not copied below keeps what the new-layout load produced.
        newSettings.load(path);

        AntibotSettingsV1.ANTIBOT.NICKNAME_LIMITER_CHECK nicknameLimiterCheck = oldSettings.ANTIBOT.NICKNAME_LIMITER_CHECK;
        AntibotSettings.ANTIBOT.ATTRIBUTES_LIMITER_CHECK attributesLimiterCheck = newSettings.ANTIBOT.ATTRIBUTES_LIMITER_CHECK;
        attributesLimiterCheck.NICKNAME_PATTERNS = nicknameLimiterCheck.PATTERNS;

        AntibotSettingsV1.ANTIBOT.COUNTRY_LIMITER_CHECK oldCountryLimiterCheck = oldSettings.ANTIBOT.COUNTRY_LIMITER_CHECK;
        AntibotSettings.ANTIBOT.COUNTRY_LIMITER_CHECK newCountryLimiterCheck = newSettings.ANTIBOT.COUNTRY_LIMITER_CHECK;

        newCountryLimiterCheck.API_URL.DATABASE_DOWNLOAD_URL = oldCountryLimiterCheck.DATABASE_DOWNLOAD_URL;
        newCountryLimiterCheck.API_URL.LICENSE_KEY = oldCountryLimiterCheck.LICENSE_KEY;

        AntibotSettingsV1.ANTIBOT.ASN_LIMITER_CHECK oldAsnLimiterCheck = oldSettings.ANTIBOT.ASN_LIMITER_CHECK;
        AntibotSettings.ANTIBOT.ASN_LIMITER_CHECK newAsnLimiterCheck = newSettings.ANTIBOT.ASN_LIMITER_CHECK;

        newAsnLimiterCheck.API_URL.DATABASE_DOWNLOAD_URL = oldAsnLimiterCheck.DATABASE_DOWNLOAD_URL;
        newAsnLimiterCheck.API_URL.LICENSE_KEY = oldAsnLimiterCheck.LICENSE_KEY;

        // Setting version 2 here means a later check skips this file.
        newSettings.CONFIG_VERSION = 2;

        newSettings.save(path);
    }
}
