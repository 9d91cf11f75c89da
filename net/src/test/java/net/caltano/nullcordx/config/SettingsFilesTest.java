package net.caltano.nullcordx.config;

import static net.caltano.nullcordx.config.SettingsTestSupport.RECORDS;
import static net.caltano.nullcordx.config.SettingsTestSupport.deleteWorkFiles;
import static net.caltano.nullcordx.config.SettingsTestSupport.readAll;
import static net.caltano.nullcordx.config.SettingsTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import org.junit.jupiter.api.Test;

/**
 * The first start writes config.yml (through the host's configuration adapter) and every
 * NullCordX/*.yml settings file with its commented defaults.
 */
class SettingsFilesTest {

    @Test
    void firstStartWritesCommentedDefaultsAndSecondStartKeepsThem() throws IOException {
        // Starts with no config.yml and no NullCordX folder, so every file checked below is
        // created by this run.
        deleteWorkFiles();
        BungeeCord proxy = new BungeeCord();
        proxy.setConfigurationAdapter(new CustomYamlConfig());
        // The host config is loaded before the settings; it writes the root config.yml, which
        // readAll requires to exist.
        proxy.loadConfig();
        start();
        Map<Path, String> first = readAll();
        assertEquals(25565, ((InetSocketAddress) proxy.getConfig().getServers().get("lobby").getSocketAddress()).getPort());
        for (String name : new String[] {"config", "antibot", "motd", "sql", "captcha/captcha", "captcha/hand-captcha",
                "captcha/animated-hand-captcha", "captcha/framed-captcha", "captcha/animated-framed-captcha",
                "captcha/framed-puzzle", "captcha/animated-framed-puzzle", "captcha/pick-captcha"}) {
            assertTrue(first.containsKey(Paths.get("NullCordX", name + ".yml")), name);
        }
        String config = first.get(Paths.get("NullCordX", "config.yml"));
        assertTrue(config.contains("  # Default supported languages: en_us, es_es, ru_ru\n  default-translation: \"en_us\"\n"), config);
        // No records means no settings file warned or failed on its first write. The message
        // supplier runs only on failure, when a record exists.
        assertTrue(RECORDS.isEmpty(), () -> RECORDS.get(0).getMessage());

        // A second start over the written files must change no byte, comments and order included,
        // and log nothing.
        proxy.loadConfig();
        start();
        assertEquals(first, readAll());
        assertTrue(RECORDS.isEmpty(), () -> RECORDS.get(0).getMessage());
    }
}
