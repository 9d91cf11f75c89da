package net.caltano.nullcordx.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.caltano.nullcordx.ProxyTestSupport;
import net.md_5.bungee.BungeeCord;

class WithoutFloodgateTest {

    @Test
    void enablesAndSaysFloodgateWasNotFound(@TempDir Path folder) throws Exception {
        // Capture starts before loading, so the messages logged while enabling are recorded.
        List<String> messages = ProxyTestSupport.messages(Logger.getLogger("Proxy"));
        BungeeCord bungee = WithFloodgateTest.loadPlugins(folder, "bridge.jar");

        assertNotNull(bungee.getPluginManager().getPlugin("NullCordXBridge"));
        assertTrue(messages.stream().anyMatch(m -> m.contains("Failed to find a Floodgate")), messages::toString);
        // The message is compared as its unformatted pattern, so the placeholder appears
        // literally.
        assertTrue(messages.contains("Enabled plugin {0}"), messages::toString);
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("Plugin successfully loaded!")), messages::toString);
    }
}
