package net.caltano.nullcordx.api.cache.cachedframes;

import net.caltano.nullcordx.api.cache.ByteBufPacket;

/**
 * Cached Animated Framed Answer with Item Frame entities
 *
 * @param <T> cached frame packet
 */
public interface CachedFramesAnimatedFramedPuzzle<T extends ByteBufPacket> extends CachedFramesFramedPuzzle<T>, CachedFramesAnimatedFramedCaptcha<T> {
}
