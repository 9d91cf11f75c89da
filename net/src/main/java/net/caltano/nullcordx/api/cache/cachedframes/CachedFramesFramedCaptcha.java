package net.caltano.nullcordx.api.cache.cachedframes;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;

/**
 * Cached Framed Captcha with entity data
 *
 * @param <T> Cached frame packet
 */
public interface CachedFramesFramedCaptcha<T extends ByteBufPacket> extends CachedFrames<T> {

    /**
     * Get Entity Frame data
     *
     * @return entity frame data
     */
    CachedEntityFrameData getEntityFrameData();

}
