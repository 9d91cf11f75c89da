/*
 * Exposes the pre-built packet sets for each captcha kind, from which a check picks a random
 * holder to send through CachedCaptchaPackets.randomCaptcha. The hand captcha holds ByteBufPackets
 * directly, while the animated, framed, puzzle and pick kinds wrap them in frame containers.
 */
package net.caltano.nullcordx.api.cache;

import net.caltano.nullcordx.api.cache.cachedframes.CachedFrames;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesAnimatedFramedCaptcha;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesAnimatedFramedPuzzle;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedCaptcha;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesFramedPuzzle;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFramesPickCaptcha;

/**
 * The animated framed captcha and animated framed puzzle nest one frame container inside another
 * of the same type, so each outer entry holds a sequence of framed layouts whose leaves are
 * ByteBufPackets.
 */
public interface CachedCaptchaManager {

    /**
     * HandCaptcha
     */
    CachedCaptchaPackets<? extends ByteBufPacket> getCachedHandCaptchaPackets();

    /**
     * AnimatedHandCaptcha
     */
    CachedCaptchaPackets<? extends CachedFrames<? extends ByteBufPacket>> getCachedAnimatedHandCaptchaPackets();

    /**
     * FramedCaptcha
     */
    CachedCaptchaPackets<? extends CachedFramesFramedCaptcha<? extends ByteBufPacket>> getCachedFramedCaptchaPackets();

    /**
     * AnimatedFramedCaptcha
     */
    CachedCaptchaPackets<? extends CachedFramesAnimatedFramedCaptcha<? extends CachedFramesAnimatedFramedCaptcha<? extends ByteBufPacket>>> getCachedAnimatedFramedCaptchaPackets();

    /**
     * FramedPuzzle
     */
    CachedCaptchaPackets<? extends CachedFramesFramedPuzzle<? extends ByteBufPacket>> getCachedFramedPuzzlePackets();

    /**
     * AnimatedFramedPuzzle
     */
    CachedCaptchaPackets<? extends CachedFramesAnimatedFramedPuzzle<? extends CachedFramesAnimatedFramedPuzzle<? extends ByteBufPacket>>> getCachedAnimatedFramedPuzzlePackets();

    /**
     * PickCaptcha
     */
    CachedCaptchaPackets<? extends CachedFramesPickCaptcha<? extends ByteBufPacket>> getCachedPickCaptchaPackets();

}
