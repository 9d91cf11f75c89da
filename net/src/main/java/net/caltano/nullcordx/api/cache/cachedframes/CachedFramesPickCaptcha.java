package net.caltano.nullcordx.api.cache.cachedframes;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;

/**
 * Cached Framed Captcha with entity data
 *
 * @param <T> Cached frame packet
 */
public interface CachedFramesPickCaptcha<T extends ByteBufPacket> extends CachedFramesFramedCaptcha<T> {

    /**
     * Answer text keyed by frame id, one entry per frame.
     */
    Int2ObjectMap<String> getAnswerPerFrame();

    /**
     * Theme shared by all frames of this pick captcha.
     */
    String getMainTheme();

}
