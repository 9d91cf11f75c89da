package net.caltano.nullcordx.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.AttributeKey;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.PluginManager;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.api.geyser.GeyserHookManager;

class WithFloodgateTest {

    /**
     * Loads the plugin jars in the folder as the proxy does, behind the licence check; bStats
     * sends nothing.
     */
    static BungeeCord loadPlugins(Path folder, String... jars) throws Exception {
        BungeeCord bungee = ProxyTestSupport.host();
        ProxyTestSupport.start(bungee, n -> { });
        // The path is relative to the working directory, not the temp folder. It must exist before
        // plugins are enabled so bStats starts disabled.
        Files.createDirectories(Path.of("plugins", "bStats"));
        Files.writeString(Path.of("plugins", "bStats", "config.yml"), "enabled: false\n");
        for (String jar : jars) {
            // The jar's path comes from a system property named after the jar, such as
            // "bridge.jar". If the property is unset, Path.of gets null and throws.
            Path from = Path.of(System.getProperty(jar));
            Files.copy(from, folder.resolve(from.getFileName()));
        }
        PluginManager pluginManager = bungee.getPluginManager();
        // Same order as proxy startup: detect, then load, then enable. Enabling relies on the
        // plugins already being loaded.
        pluginManager.detectPlugins(folder.toFile());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        return bungee;
    }

    @Test
    void enablingInstallsADetectorOfFloodgatesPlayerAttribute(@TempDir Path folder) throws Exception {
        loadPlugins(folder, "floodgate.jar", "bridge.jar");

        EmbeddedChannel bedrock = new EmbeddedChannel();
        // This attribute name is the same one the Floodgate listener holds its key under.
        bedrock.attr(AttributeKey.valueOf("floodgate-player")).set(new Object());
        assertTrue(GeyserHookManager.getFloodgateDetector().isFloodgate(bedrock));
        // A channel without the attribute must not be taken for a Bedrock player.
        assertFalse(GeyserHookManager.getFloodgateDetector().isFloodgate(new EmbeddedChannel()));
    }
}
