/*
 * A named, releasable set of captchas from which randomCaptcha picks one holder.
 */
package net.caltano.nullcordx.api.cache;

import net.caltano.nullcordx.api.Releasable;

public interface CachedCaptchaPackets<T extends ByteBufPacket> extends Releasable {

    String getName();

    CaptchaHolder<T> randomCaptcha();

}
