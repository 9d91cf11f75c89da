// Stand-in for the Floodgate plugin (org.geysermc.floodgate), which is not served; see the README.
package org.geysermc.floodgate.listener;

import io.netty.util.AttributeKey;

import net.md_5.bungee.api.plugin.Listener;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Stand-in for Floodgate's proxy listener (not served): it keeps, in a private field, the channel
 * attribute key under which a Bedrock player's FloodgatePlayer is stored.
 */
public class BungeeListener implements Listener {

    private final AttributeKey<FloodgatePlayer> playerAttribute = AttributeKey.valueOf("floodgate-player");
}
