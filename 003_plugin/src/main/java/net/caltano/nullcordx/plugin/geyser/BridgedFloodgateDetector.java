/*
 * Marks a Netty channel as coming from Floodgate when the channel carries a non-null
 * FloodgatePlayer attribute. init finds the plugin registered as "floodgate" through BungeeCord's
 * plugin manager and takes its BungeeListener. It reads that listener's attribute key by
 * reflection and registers a detector built on the key with GeyserHookManager. Floodgate must
 * already be loaded when init runs, and any failed step throws to the caller.
 */
package net.caltano.nullcordx.plugin.geyser;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.lang.reflect.Field;
import java.util.Collection;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.caltano.nullcordx.api.geyser.FloodgateDetector;
import net.caltano.nullcordx.api.geyser.GeyserHookManager;
import net.caltano.nullcordx.plugin.NullCordXBridge;

import org.geysermc.floodgate.BungeePlugin;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.floodgate.listener.BungeeListener;

public class BridgedFloodgateDetector implements FloodgateDetector {

    private static final String PLUGIN_NAME = "floodgate";
    private static final String PLAYER_ATTRIBUTE_FIELD = "playerAttribute";

    private final AttributeKey<FloodgatePlayer> floodgatePlayerAttributeKey;

    public BridgedFloodgateDetector(AttributeKey<FloodgatePlayer> floodgatePlayerAttributeKey) {
        this.floodgatePlayerAttributeKey = floodgatePlayerAttributeKey;
    }

    @Override
    public boolean isFloodgate(Channel channel) {
        try {
            // Floodgate sets this attribute on a channel only for its own players, so a null value
            // means an ordinary Java connection.
            return channel.attr(this.floodgatePlayerAttributeKey).get() != null;
        } catch (Exception e) {
            // Any failure is printed and the channel is treated as not from Floodgate.
            e.printStackTrace();
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public static void init(NullCordXBridge nullCordXBridge) throws Exception {
        // Throws early when the Floodgate classes are not on the classpath
        Class.forName("org.geysermc.floodgate.BungeePlugin");
        Class.forName("org.geysermc.floodgate.api.player.FloodgatePlayer");
        Class.forName("org.geysermc.floodgate.listener.BungeeListener");

        PluginManager pluginManager = BungeeCord.getInstance().getPluginManager();
        Plugin plugin = pluginManager.getPlugin(PLUGIN_NAME);
        // If the plugin registered under this name is some other class, this cast throws
        // ClassCastException to the caller.
        BungeePlugin floodgatePlugin = (BungeePlugin) plugin;

        Collection<Listener> listeners = pluginManager.getListenersByPlugin(floodgatePlugin);
        BungeeListener bungeeListener = null;
        // Only the first BungeeListener is used. If there is none, bungeeListener stays null and
        // the reflective lookup below throws NullPointerException.
        for (Listener l : listeners) {
            if (l instanceof BungeeListener) {
                bungeeListener = (BungeeListener) l;
                break;
            }
        }

        // Read Floodgate's private channel attribute key from its listener
        Field field = bungeeListener.getClass().getDeclaredField(PLAYER_ATTRIBUTE_FIELD);
        // The field name must match the listener's declared field, or getDeclaredField throws
        // NoSuchFieldException.
        field.setAccessible(true);
        AttributeKey<FloodgatePlayer> floodgatePlayerAttributeKey = (AttributeKey<FloodgatePlayer>) field.get(bungeeListener);

        // This line is reached only after every lookup succeeds, so a failure above never
        // registers a detector here.
        GeyserHookManager.setFloodgateDetector(new BridgedFloodgateDetector(floodgatePlayerAttributeKey));
        nullCordXBridge.getLogger().info("Floodgate detected. Using playerAttribute in channel to detect geyser player.");
    }
}
