/*
 * Holds the prebuilt kick packets, keyed by BungeeCord protocol phase and kick type, along with
 * the status packets shown during each check and an optional set of captcha answer messages.
 * sendKickPacket finds the packet for the connection's phase and kick type, then writes it and
 * closes the channel. If either lookup finds nothing, it closes the channel without a message.
 * release frees every packet. The single message packets must all be non-null, while the captcha
 * messages may be null and can be replaced through the setter.
 */
package net.caltano.nullcordx.cache;

import java.util.Map;

import net.md_5.bungee.protocol.Protocol;
import net.caltano.nullcordx.api.IChannelWrapper;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedCaptchaMessages;
import net.caltano.nullcordx.api.cache.CachedMessages;

public class CachedMessagesImpl implements CachedMessages {

    /**
     * The outer key is the protocol phase from BungeeCord's Protocol enum and the inner key is the
     * kick reason. A missing entry at either level makes sendKickPacket close the channel with no
     * message.
     */
    private final Map<Protocol, Map<KickType, ByteBufPacket>> kickMessages;
    private final ByteBufPacket cachedMessageFallChecking;
    private final ByteBufPacket cachedMessageEmptyChecking;
    private final ByteBufPacket cachedMessageProxyChecking;
    private final ByteBufPacket cachedMessageCountryChecking;
    private final ByteBufPacket cachedMessageASNChecking;
    private final ByteBufPacket cachedMessageCheckingHandCaptcha;
    private final ByteBufPacket cachedMessageCheckingAnimatedHandCaptcha;
    private final ByteBufPacket cachedMessageCheckingFramedCaptcha;
    private final ByteBufPacket cachedMessageCheckingAnimatedFramedCaptcha;
    private final ByteBufPacket cachedMessageCheckingFramedPuzzle;
    private final ByteBufPacket cachedMessageCheckingAnimatedFramedPuzzle;
    private final ByteBufPacket cachedMessageCheckingMoreCaptcha;
    private final ByteBufPacket cachedMessageSuccessful;
    /**
     * This is the only field that is not final; it can be swapped after construction with
     * setCachedPickCaptchaMessages and may be null.
     */
    private CachedCaptchaMessages cachedPickCaptchaMessages;

    @Override
    public void release() {
        // Frees the packets in every phase's map. A packet placed in several inner maps would be
        // released once for each entry.
        for (Map<KickType, ByteBufPacket> packets : kickMessages.values()) {
            for (ByteBufPacket packet : packets.values()) {
                packet.release();
            }
        }
        // None of these calls checks for null, so every single message packet passed to the
        // constructor must be non-null. If one is null, release throws at that point and the
        // packets after it stay unreleased.
        cachedMessageFallChecking.release();
        cachedMessageEmptyChecking.release();
        cachedMessageProxyChecking.release();
        cachedMessageCountryChecking.release();
        cachedMessageASNChecking.release();
        cachedMessageCheckingHandCaptcha.release();
        cachedMessageCheckingAnimatedHandCaptcha.release();
        cachedMessageCheckingFramedCaptcha.release();
        cachedMessageCheckingAnimatedFramedCaptcha.release();
        cachedMessageCheckingFramedPuzzle.release();
        cachedMessageCheckingAnimatedFramedPuzzle.release();
        cachedMessageCheckingMoreCaptcha.release();
        cachedMessageSuccessful.release();
        // The captcha messages are the only member that release checks for null.
        if (cachedPickCaptchaMessages != null) {
            cachedPickCaptchaMessages.release();
        }
    }

    @Override
    public void sendKickPacket(KickType kickType, IChannelWrapper wrapper, Protocol protocol, int version) {
        // Nothing is sent to a channel that is inactive, already closed or closing, and the method
        // returns without calling close again.
        if (!wrapper.getHandle().isActive() || wrapper.isClosed() || wrapper.isClosing()) {
            return;
        }
        // The lookup uses the protocol phase, not the numeric client version, so the same packet
        // map serves all client versions in that phase.
        Map<KickType, ByteBufPacket> packets = kickMessages.get(protocol);
        if (packets == null) {
            // With no map for this phase the channel is still closed, just without a kick message.
            wrapper.close();
            return;
        }
        ByteBufPacket packet = packets.get(kickType);
        if (packet == null) {
            wrapper.close();
            return;
        }
        // The numeric client version is passed on to writeAndClose with the wrapper, separately
        // from the phase used for the lookups above.
        packet.writeAndClose(wrapper, version);
    }

    /**
     * The constructor stores every reference as given, without copying, so this object releases
     * exactly the packets and maps the caller passed in.
     */
    public CachedMessagesImpl(Map<Protocol, Map<KickType, ByteBufPacket>> kickMessages,
                              ByteBufPacket cachedMessageFallChecking, ByteBufPacket cachedMessageEmptyChecking, ByteBufPacket cachedMessageProxyChecking,
                              ByteBufPacket cachedMessageCountryChecking, ByteBufPacket cachedMessageASNChecking,
                              ByteBufPacket cachedMessageCheckingHandCaptcha, ByteBufPacket cachedMessageCheckingAnimatedHandCaptcha,
                              ByteBufPacket cachedMessageCheckingFramedCaptcha, ByteBufPacket cachedMessageCheckingAnimatedFramedCaptcha,
                              ByteBufPacket cachedMessageCheckingFramedPuzzle, ByteBufPacket cachedMessageCheckingAnimatedFramedPuzzle,
                              ByteBufPacket cachedMessageCheckingMoreCaptcha, ByteBufPacket cachedMessageSuccessful,
                              CachedCaptchaMessages cachedPickCaptchaMessages) {
        this.kickMessages = kickMessages;
        this.cachedMessageFallChecking = cachedMessageFallChecking;
        this.cachedMessageEmptyChecking = cachedMessageEmptyChecking;
        this.cachedMessageProxyChecking = cachedMessageProxyChecking;
        this.cachedMessageCountryChecking = cachedMessageCountryChecking;
        this.cachedMessageASNChecking = cachedMessageASNChecking;
        this.cachedMessageCheckingHandCaptcha = cachedMessageCheckingHandCaptcha;
        this.cachedMessageCheckingAnimatedHandCaptcha = cachedMessageCheckingAnimatedHandCaptcha;
        this.cachedMessageCheckingFramedCaptcha = cachedMessageCheckingFramedCaptcha;
        this.cachedMessageCheckingAnimatedFramedCaptcha = cachedMessageCheckingAnimatedFramedCaptcha;
        this.cachedMessageCheckingFramedPuzzle = cachedMessageCheckingFramedPuzzle;
        this.cachedMessageCheckingAnimatedFramedPuzzle = cachedMessageCheckingAnimatedFramedPuzzle;
        this.cachedMessageCheckingMoreCaptcha = cachedMessageCheckingMoreCaptcha;
        this.cachedMessageSuccessful = cachedMessageSuccessful;
        this.cachedPickCaptchaMessages = cachedPickCaptchaMessages;
    }

    /**
     * Returns the internal map itself, so a caller that changes it also changes what
     * sendKickPacket finds and what release frees.
     */
    @Override
    public Map<Protocol, Map<KickType, ByteBufPacket>> getKickMessages() {
        return kickMessages;
    }

    /**
     * The getters return the shared cached packets, which this object still owns and frees in
     * release.
     */
    @Override
    public ByteBufPacket getCachedMessageFallChecking() {
        return cachedMessageFallChecking;
    }

    @Override
    public ByteBufPacket getCachedMessageEmptyChecking() {
        return cachedMessageEmptyChecking;
    }

    @Override
    public ByteBufPacket getCachedMessageProxyChecking() {
        return cachedMessageProxyChecking;
    }

    @Override
    public ByteBufPacket getCachedMessageCountryChecking() {
        return cachedMessageCountryChecking;
    }

    @Override
    public ByteBufPacket getCachedMessageASNChecking() {
        return cachedMessageASNChecking;
    }

    @Override
    public ByteBufPacket getCachedMessageCheckingHandCaptcha() {
        return cachedMessageCheckingHandCaptcha;
    }

    @Override
    public ByteBufPacket getCachedMessageCheckingAnimatedHandCaptcha() {
        return cachedMessageCheckingAnimatedHandCaptcha;
    }

    @Override
    public ByteBufPacket getCachedMessageCheckingFramedCaptcha() {
        return cachedMessageCheckingFramedCaptcha;
    }

    @Override
    public ByteBufPacket getCachedMessageCheckingAnimatedFramedCaptcha() {
        return cachedMessageCheckingAnimatedFramedCaptcha;
    }

    @Override
    public ByteBufPacket getCachedMessageCheckingFramedPuzzle() {
        return cachedMessageCheckingFramedPuzzle;
    }

    @Override
    public ByteBufPacket getCachedMessageCheckingAnimatedFramedPuzzle() {
        return cachedMessageCheckingAnimatedFramedPuzzle;
    }

    @Override
    public ByteBufPacket getCachedMessageCheckingMoreCaptcha() {
        return cachedMessageCheckingMoreCaptcha;
    }

    @Override
    public ByteBufPacket getCachedMessageSuccessful() {
        return cachedMessageSuccessful;
    }

    @Override
    public CachedCaptchaMessages getCachedPickCaptchaMessages() {
        return cachedPickCaptchaMessages;
    }

    /**
     * The previous captcha messages are not released here, so the caller must free them if they
     * are no longer used.
     */
    public void setCachedPickCaptchaMessages(CachedCaptchaMessages cachedPickCaptchaMessages) {
        this.cachedPickCaptchaMessages = cachedPickCaptchaMessages;
    }
}
