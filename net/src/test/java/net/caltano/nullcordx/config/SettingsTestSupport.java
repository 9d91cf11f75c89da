package net.caltano.nullcordx.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.caltano.nullcordx.ProxyTestSupport;

/**
 * Runs the NullCordX/*.yml settings as the proxy's load does after the licence check, in a working
 * folder of its own (one per test class).
 */
final class SettingsTestSupport {

    /**
     * Cleared by deleteWorkFiles, so each test sees only the records of its own reloads.
     */
    static final List<LogRecord> RECORDS = new ArrayList<>();
    static final Logger LOGGER = Logger.getAnonymousLogger();

    static {
        // Without this, records would also reach the parent console handlers; with it they go only
        // to RECORDS.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                RECORDS.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    static void deleteWorkFiles() throws IOException {
        Path folder = Paths.get("NullCordX");
        if (Files.exists(folder)) {
            try (Stream<Path> walk = Files.walk(folder)) {
                // Reverse order deletes children before their folder, since a folder can only be
                // removed once empty. A failed delete is ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // config.yml lies in the working directory itself, outside the NullCordX folder.
        Files.deleteIfExists(Paths.get("config.yml"));
        RECORDS.clear();
    }

    static void start() {
        // Each settings object gets the capturing logger before its reload, so load problems land
        // in RECORDS.
        for (SafeYamlSerializable settings : ProxyTestSupport.SETTINGS) {
            settings.setLogger(LOGGER);
            settings.reload();
        }
    }

    static Map<Path, String> readAll() throws IOException {
        Map<Path, String> files = new LinkedHashMap<>();
        files.put(Paths.get("config.yml"), Files.readString(Paths.get("config.yml")));
        try (Stream<Path> walk = Files.walk(Paths.get("NullCordX"))) {
            // Only regular files are read; sorting fixes the order, so a failed comparison prints
            // both maps alike.
            for (Path path : walk.filter(Files::isRegularFile).sorted().toList()) {
                files.put(path, Files.readString(path));
            }
        }
        return files;
    }
}
