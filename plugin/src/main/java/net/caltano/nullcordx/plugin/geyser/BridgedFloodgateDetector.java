/*
 * Lets NullCordX recognise Floodgate (Bedrock) connections by reusing the Netty channel attribute
 * key that Floodgate's own listener attaches. init locates the loaded floodgate plugin and picks
 * its BungeeListener from that plugin's registered listeners. It reads the key from the
 * playerAttribute field by reflection, then installs a detector holding that key with
 * GeyserHookManager. isFloodgate then only checks whether a channel holds a value under that key.
 */
package net.caltano.nullcordx.plugin.geyser;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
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
            // A channel counts as Floodgate when a player object is stored under the key. Any
            // exception is logged and treated as not Floodgate.
            return channel.attr(floodgatePlayerAttributeKey).get() != null;
        } catch (Exception e) {
            ProxyServer.getInstance().getNullCordX().getLogger().log(Level.SEVERE,"Failed to get attribute",e);
            return false;
        }
    }

    @SuppressWarnings({"all"})
    public static void init(NullCordXBridge nullCordXBridge) throws Exception {
        // These lookups throw before the plugin manager is touched if Floodgate's classes are not
        // loadable.
        Class.forName("org.geysermc.floodgate.BungeePlugin");
        Class.forName("org.geysermc.floodgate.api.player.FloodgatePlayer");
        Class.forName("org.geysermc.floodgate.listener.BungeeListener");
        PluginManager pluginManager = BungeeCord.getInstance().getPluginManager();
        Plugin plugin = pluginManager.getPlugin(PLUGIN_NAME);
        BungeePlugin floodgatePlugin = (BungeePlugin) plugin;
        Collection<Listener> listeners = pluginManager.getListenersByPlugin(floodgatePlugin);
        BungeeListener bungeeListener = null;
        // Takes the first registered listener that is a BungeeListener.
        for (Listener l : listeners) {
            if (l instanceof BungeeListener) {
                bungeeListener = (BungeeListener) l;
                break;
            }
        }
        // getDeclaredField searches only the listener's runtime class. setAccessible lets the
        // field be read whatever its access modifier is.
        Field field = bungeeListener.getClass().getDeclaredField(PLAYER_ATTRIBUTE_FIELD);
        field.setAccessible(true);
        AttributeKey<FloodgatePlayer> floodgatePlayerAttributeKey = (AttributeKey<FloodgatePlayer>) field.get(bungeeListener);
        GeyserHookManager.setFloodgateDetector(new BridgedFloodgateDetector(floodgatePlayerAttributeKey));
        nullCordXBridge.getLogger().info("Floodgate detected. Using playerAttribute in channel to detect geyser player.");

    }

}
