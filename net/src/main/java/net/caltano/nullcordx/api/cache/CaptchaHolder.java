/*
 * Pairs one captcha payload with its answer source and usage state.
 */
package net.caltano.nullcordx.api.cache;

public interface CaptchaHolder<T extends ByteBufPacket> extends ByteBufPacket {

    CaptchaAnswerGenerator getAnswer();

    T getCaptcha();

    boolean isDirty();

    void setLastUsed(long lastUsed);

}
