// Stand-in for the Floodgate plugin (org.geysermc.floodgate), which is not served; see the README.
package org.geysermc.floodgate.api.player;

/**
 * Stand-in for Floodgate's player (not served): a Bedrock player joined through Geyser. The
 * bridge plugin only tests for its presence on a channel.
 */
public interface FloodgatePlayer {
}
