/*
 * Caches a pick captcha built from item frames: beside the framed captcha data it stores an answer
 * string per frame and a main theme string, both handed back exactly as passed to the constructor.
 */
package net.caltano.nullcordx.cache.cachedframes;

import java.util.List;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedEntityFrameData;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesPickCaptcha;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;

/**
 * Class used for caching response required to send for creating item frames pick captcha in location
 */
public class CachedFramesPickCaptchaImpl<T extends ByteBufPacket> extends CachedFramesFramedCaptchaImpl<T>
                                                                    implements CachedFramesPickCaptcha<T> {
    /**
     * Maps an int key to the answer string for that frame; the map is kept by reference, not
     * copied.
     */
    private final Int2ObjectMap<String> answerPerFrame;
    private final String mainTheme;

    public CachedFramesPickCaptchaImpl(int frameId, List<T> frames, CachedEntityFrameData entityFrameData,
                                       Int2ObjectMap<String> answerPerFrame, String mainTheme) {
        super(frameId, frames, entityFrameData);
        this.answerPerFrame = answerPerFrame;
        this.mainTheme = mainTheme;
    }

    @Override
    public Int2ObjectMap<String> getAnswerPerFrame() {
        return answerPerFrame;
    }

    @Override
    public String getMainTheme() {
        return mainTheme;
    }
}
