/*
 * Caches the packets for an animated item-frame captcha: it keeps everything the framed captcha
 * cache holds (frame id, packet list, entity frame data) and adds item-frame rotation data, which
 * the getter returns unchanged.
 */
package net.caltano.nullcordx.cache.cachedframes;

import java.util.List;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.CachedItemFrameRotationData;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesAnimatedFramedCaptcha;

/**
 * Class used for caching response required to send for creating animated item frame captcha in location
 */
public class CachedFramesAnimatedFramedCaptchaImpl<T extends ByteBufPacket> extends CachedFramesFramedCaptchaImpl<T>
                                                                            implements CachedFramesAnimatedFramedCaptcha<T> {
    /**
     * Stored as given at construction with no null check, so a null passed in is what the getter
     * hands back.
     */
    private final CachedItemFrameRotationData itemFrameRotationData;

    public CachedFramesAnimatedFramedCaptchaImpl(int frameId, List<T> frames, CachedEntityFrameData entityFrameData,
                                                 CachedItemFrameRotationData itemFrameRotationData) {
        super(frameId, frames, entityFrameData);
        this.itemFrameRotationData = itemFrameRotationData;
    }

    @Override
    public CachedItemFrameRotationData getItemFrameRotationData() {
        return itemFrameRotationData;
    }
}
