package net.caltano.nullcordx.config;

import static net.caltano.nullcordx.config.SettingsTestSupport.RECORDS;
import static net.caltano.nullcordx.config.SettingsTestSupport.deleteWorkFiles;
import static net.caltano.nullcordx.config.SettingsTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Edited, missing, unknown and broken values in a settings file.
 */
class SettingsEditTest {

    @Test
    void editedMissingUnknownAndBrokenValues() throws IOException {
        // Clears the work folder and the captured records first, so only the backup written by
        // this run's reload can make the count of exactly one below.
        deleteWorkFiles();
        start();
        Path path = Paths.get("NullCordX", "config.yml");
        String defaults = Files.readString(path);
        // The changed value keeps its quotes so it parses as before; the reload must keep it, put
        // back the removed key with its default, and drop the unknown one.
        String edited = defaults.replace("default-translation: \"en_us\"", "default-translation: \"ru_ru\"")
                .replace("  depend-on-client-settings: true\n", "")
                + "unknown-node: 5\n";
        Files.writeString(path, edited);

        ConfigSettings.IMP.reload();
        String after = Files.readString(path);
        assertEquals("ru_ru", ConfigSettings.IMP.LANGUAGE.DEFAULT_TRANSLATION);
        assertTrue(after.contains("default-translation: \"ru_ru\""));
        assertTrue(after.contains("depend-on-client-settings: true"));
        assertFalse(after.contains("unknown-node"));
        try (Stream<Path> files = Files.list(path.getParent())) {
            // Backups are matched by name prefix only; whatever follows the prefix is not pinned
            // down here.
            List<Path> backups = files.filter(file -> file.getFileName().toString().startsWith("config.yml_backup_")).toList();
            assertEquals(1, backups.size());
            assertEquals(edited, Files.readString(backups.get(0)));
        }

        // The unclosed bracket cannot be parsed. A failed reload must keep the last good values
        // and leave the user's file exactly as written instead of rewriting it.
        String broken = "language:\n  default-translation: [\"es_es\"\n";
        Files.writeString(path, broken);
        ConfigSettings.IMP.reload();
        assertEquals("ru_ru", ConfigSettings.IMP.LANGUAGE.DEFAULT_TRANSLATION);
        assertEquals(broken, Files.readString(path));
        assertEquals(Level.SEVERE, RECORDS.get(RECORDS.size() - 1).getLevel());
    }
}
