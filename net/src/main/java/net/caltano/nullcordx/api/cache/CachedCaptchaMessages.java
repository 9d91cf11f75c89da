/*
 * Cached message packets looked up by name, as CachedMessages returns for pick captcha.
 */
package net.caltano.nullcordx.api.cache;

import net.caltano.nullcordx.api.Releasable;

public interface CachedCaptchaMessages extends Releasable {

    ByteBufPacket getMessage(String name);

}
