package net.caltano.nullcordx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.caltano.nullcordx.config.migration.configs.antibot.AntibotSettingsV1;
import net.caltano.nullcordx.config.migration.configs.captcha.CaptchaSettingsV1;
import net.caltano.nullcordx.config.migration.configs.config.ConfigSettingsV1;
import org.junit.jupiter.api.Test;

class ConfigMigrationTest {

    @Test
    void versionOneFilesAreMigratedKeepingTheUsersValues() throws IOException {
        // Clears earlier files so the version one files written below are the ones start() finds.
        SettingsTestSupport.deleteWorkFiles();
        ConfigSettingsV1 config = new ConfigSettingsV1();
        // Non-default values are used so a migration that dropped them would show.
        config.PERFORMANCE.COMPRESSION_LEVEL = 3;
        config.LANGUAGE.DEFAULT_TRANSLATION = "es_es";
        config.save(config.getPathLocation());
        AntibotSettingsV1 antibot = new AntibotSettingsV1();
        antibot.ANTIBOT.NICKNAME_LIMITER_CHECK.PATTERNS = new ArrayList<>(List.of("evil_bot"));
        antibot.save(antibot.getPathLocation());
        CaptchaSettingsV1 captcha = new CaptchaSettingsV1();
        captcha.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATES.get("arithmetic").ARITHMETIC_EXAMPLE = "%first%%operator%%second%";
        captcha.save(captcha.getPathLocation());

        SettingsTestSupport.start();

        // The old COMPRESSION_LEVEL now lives under COMPRESSION.NETWORK.LEVEL.
        assertEquals(3, ConfigSettings.IMP.PERFORMANCE.COMPRESSION.NETWORK.LEVEL);
        assertEquals("es_es", ConfigSettings.IMP.LANGUAGE.DEFAULT_TRANSLATION);
        // The old nickname patterns moved to the attributes limiter under a new name.
        assertEquals(List.of("evil_bot"), AntibotSettings.IMP.ANTIBOT.ATTRIBUTES_LIMITER_CHECK.NICKNAME_PATTERNS);
        // The single ARITHMETIC_EXAMPLE becomes a one-element ARITHMETIC_EXAMPLES list.
        assertEquals(List.of("%first%%operator%%second%"),
                CaptchaSettings.IMP.CAPTCHA.RENDER_LAYER_TEMPLATES.ARITHMETIC_ANSWER_LAYER_TEMPLATES.get("arithmetic").ARITHMETIC_EXAMPLES);
        for (String name : new String[] {"config.yml", "antibot.yml", "captcha/captcha.yml"}) {
            // Each migrated file is written back with version 2.
            assertTrue(Files.readString(Paths.get("NullCordX", name)).contains("config-version: 2\n"), name);
        }
        // Settings without a migrator (sql.yml, motd.yml, the captcha files) log no error.
        assertTrue(SettingsTestSupport.RECORDS.stream().noneMatch(record -> record.getMessage().contains("not found")));
    }
}
