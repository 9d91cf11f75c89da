package net.caltano.nullcordx.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.BungeeCord;

class WithoutFloodgateTest {

    @Test
    void enablesAndSaysFloodgateWasNotFound(@TempDir Path folder) throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger.getLogger("Proxy").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        BungeeCord bungee = WithFloodgateTest.loadPlugins(folder, "bridge.jar");

        assertNotNull(bungee.getPluginManager().getPlugin("NullCordXBridge"));
        assertTrue(messages.stream().anyMatch(m -> m.contains("Failed to find a Floodgate")), messages::toString);
        assertTrue(messages.contains("Enabled plugin {0}"), messages::toString);
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("Plugin successfully loaded!")), messages::toString);
    }
}
