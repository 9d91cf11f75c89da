/*
 * Extends the basic frame cache with the entity frame data needed to place item frames for a
 * captcha; the frame id and packet list go to the parent, and this class only stores and returns
 * the entity data.
 */
package net.caltano.nullcordx.cache.cachedframes;

import java.util.List;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedCaptcha;

/**
 * Class used for caching response required to send for creating item frame captcha in location
 */
public class CachedFramesFramedCaptchaImpl<T extends ByteBufPacket> extends CachedFramesImpl<T>
                                                                     implements CachedFramesFramedCaptcha<T> {
    /**
     * Read by every subclass through getEntityFrameData.
     */
    private final CachedEntityFrameData entityFrameData;

    public CachedFramesFramedCaptchaImpl(int frameId, List<T> frames, CachedEntityFrameData entityFrameData) {
        super(frameId, frames);
        this.entityFrameData = entityFrameData;
    }

    @Override
    public CachedEntityFrameData getEntityFrameData() {
        return entityFrameData;
    }
}
