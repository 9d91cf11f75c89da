/*
 * Single-method test deciding whether a Netty channel counts as Floodgate.
 */
package net.caltano.nullcordx.api.geyser;

import io.netty.channel.Channel;

@FunctionalInterface
public interface FloodgateDetector {
    boolean isFloodgate(Channel channel);
}
