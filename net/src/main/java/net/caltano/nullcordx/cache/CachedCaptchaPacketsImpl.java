/*
 * Keeps a named pool of captcha holders, hands out a random one on request and marks it dirty, and
 * can release or drop the whole pool. The array starts empty, can be replaced with setCaptchas,
 * and becomes null after clear, so each method that reads it checks for null first.
 */
package net.caltano.nullcordx.cache;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedCaptchaPackets;
import net.caltano.nullcordx.api.utils.FastRandom;

public class CachedCaptchaPacketsImpl<T extends ByteBufPacket> implements CachedCaptchaPackets<T> {

    private final String name;
    private CaptchaHolderImpl<T>[] captchas = new CaptchaHolderImpl[0];

    @Override
    public void release() {
        if (captchas == null) {
            return;
        }
        for (CaptchaHolderImpl<T> holder : captchas) {
            holder.release();
        }
    }

    @Override
    public CaptchaHolderImpl<T> randomCaptcha() {
        if (captchas == null || captchas.length == 0) {
            return null;
        }
        // Picks one slot with equal chance; if that holder has no captcha yet, the call returns
        // null rather than trying another slot.
        CaptchaHolderImpl<T> holder = captchas[FastRandom.getFastRandom().nextInt(captchas.length)];
        if (holder.getCaptcha() == null) {
            return null;
        }
        // Only a holder that is actually returned gets its dirty flag set.
        holder.setDirty(true);
        return holder;
    }

    public void clear() {
        if (captchas == null) {
            return;
        }
        // Release must run before the array is nulled, because afterwards release returns at once
        // and the holders can no longer be reached.
        release();
        captchas = null;
    }

    @Override
    public String getName() {
        return name;
    }


    public CaptchaHolderImpl<T>[] getCaptchas() {
        return captchas;
    }

    public CachedCaptchaPacketsImpl(String name) {
        this.name = name;

    }

    public void setCaptchas(CaptchaHolderImpl<T>[] captchas) {
        this.captchas = captchas;
    }
}
