package net.caltano.nullcordx.api.cache.cachedframes;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedItemFrameRotationData;

/**
 * Cached Animated Framed Captcha with Item Frame entities
 *
 * @param <T> cached frame packet
 */
public interface CachedFramesAnimatedFramedCaptcha<T extends ByteBufPacket> extends CachedFramesFramedCaptcha<T> {

    /**
     * Get Item Frame rotation data
     *
     * @return item frame rotation data
     */
    CachedItemFrameRotationData getItemFrameRotationData();

}
