/*
 * Holds pre-built message packets for each stage of the bot check, from the fall and empty checks
 * through the proxy, country and ASN lookups to each captcha kind and success.
 */
package net.caltano.nullcordx.api.cache;

import java.util.Map;

import net.md_5.bungee.protocol.Protocol;
import net.caltano.nullcordx.api.IChannelWrapper;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.Releasable;

public interface CachedMessages extends Releasable {

    /**
     * Kick messages are keyed first by protocol state, then by KickType.
     */
    Map<Protocol, Map<KickType, ByteBufPacket>> getKickMessages();

    ByteBufPacket getCachedMessageFallChecking();

    ByteBufPacket getCachedMessageEmptyChecking();

    ByteBufPacket getCachedMessageProxyChecking();

    ByteBufPacket getCachedMessageCountryChecking();

    ByteBufPacket getCachedMessageASNChecking();

    ByteBufPacket getCachedMessageCheckingHandCaptcha();

    ByteBufPacket getCachedMessageCheckingAnimatedHandCaptcha();

    ByteBufPacket getCachedMessageCheckingFramedCaptcha();

    ByteBufPacket getCachedMessageCheckingAnimatedFramedCaptcha();

    ByteBufPacket getCachedMessageCheckingFramedPuzzle();

    ByteBufPacket getCachedMessageCheckingAnimatedFramedPuzzle();

    ByteBufPacket getCachedMessageCheckingMoreCaptcha();

    ByteBufPacket getCachedMessageSuccessful();

    CachedCaptchaMessages getCachedPickCaptchaMessages();

    /**
     * Sends the cached kick for this type to the connection, choosing it by protocol state and
     * client version number.
     */
    void sendKickPacket(final KickType kickType, IChannelWrapper ch, Protocol protocol, int version);

}
