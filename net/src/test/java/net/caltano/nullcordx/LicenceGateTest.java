package net.caltano.nullcordx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy started as the README says (the runnable jar), in an empty folder: it writes its settings and stops at
 * the licence check, with the default key and with a key no server can confirm.
 */
class LicenceGateTest {

    @TempDir
    Path folder;

    private String start() throws Exception {
        // set by the build's runnable-jar run, after packaging
        assumeTrue(System.getProperty("nullcordx.jar") != null);
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-jar", System.getProperty("nullcordx.jar"))
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Reading to the end waits for the process to close its output, so the exit check follows
        // it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        // Stopping at the licence check still ends with exit code 0.
        assertEquals(0, process.exitValue());
        return output;
    }

    @Test
    void stopsAtTheLicenceCheck() throws Exception {
        String output = start();
        assertTrue(Files.exists(folder.resolve("config.yml")) && Files.exists(folder.resolve("waterfall.yml")));
        Path settings = folder.resolve("NullCordX/config.yml");
        assertTrue(output.contains("No licence key is set."), output);
        // No antibot.yml shows that startup stopped before the antibot settings were loaded.
        assertTrue(!Files.exists(folder.resolve("NullCordX/antibot.yml")));

        Files.writeString(settings, Files.readString(settings).replace("\"YOUR-LICENSE\"", "\"SOME-KEY\""));
        output = start();
        // A fresh folder holds no cache file, so the failed request is not turned into success.
        assertTrue(output.contains("The licence server could not be reached."), output);
        assertTrue(!Files.exists(folder.resolve("NullCordX/antibot.yml")));
    }
}
