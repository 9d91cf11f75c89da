package net.caltano.nullcordx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `nullcordx reload` at the console unloads the running instance and starts a fresh one through
 * the launcher's path, which runs the licence check again: with nothing to pass it, the proxy
 * stops there (in a child JVM, as the check exits).
 */
class ReloadTest {

    @TempDir
    Path folder;

    public static void main(String[] args) throws Exception {
        NullCordXImpl first = ProxyTestSupport.startProxy(n -> { });
        Field disabled = NullCordXImpl.class.getDeclaredField("disabled");
        disabled.setAccessible(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                System.out.println("old unloaded: " + disabled.get(first)
                        + ", replaced: " + (BungeeCord.getInstance().getNullCordX() != first));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
        BungeeCord.getInstance().getPluginManager().dispatchCommand(BungeeCord.getInstance().getConsole(), "nullcordx reload");
        Thread.sleep(60_000);
    }

    @Test
    void reloadRunsTheLicenceCheckAgain() throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ReloadTest.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        assertEquals(0, process.exitValue());
        assertTrue(output.contains("No licence key is set.") && output.contains("old unloaded: true, replaced: true"), output);
    }
}
