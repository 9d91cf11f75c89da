/*
 * Holds a numbered slot with the current captcha packet and its answer generator, plus dirty and
 * deleted flags and a last-use time. Byte lookups, writes and release delegate to the current
 * captcha and do nothing, or return null, while no captcha is set. setNewCaptcha swaps in a new
 * packet, releases the old one, and clears both flags.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import net.caltano.nullcordx.api.IChannelWrapper;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CaptchaAnswerGenerator;
import net.caltano.nullcordx.api.cache.CaptchaHolder;

public class CaptchaHolderImpl<T extends ByteBufPacket> implements CaptchaHolder<T> {

    private final int number;
    private CaptchaAnswerGenerator answer;
    private T captcha;
    private boolean dirty = false;
    private boolean deleted = false;
    /**
     * The value stays 0 until setLastUsed is called; its unit is chosen by the caller.
     */
    private long lastUsed = 0;

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        if (captcha == null) {
            return null;
        }
        return captcha.getByteBufByProtocol(protocol);
    }

    @Override
    public void writeAndClose(IChannelWrapper channelWrapper, int protocol, boolean onlineMode) {
        // This always throws, so callers must use writePacket or writeAndFlushPacket on this
        // holder.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writePacket(Channel channel, int protocol, boolean onlineMode) {
        if (captcha == null) {
            return;
        }
        captcha.writePacket(channel, protocol, onlineMode);
    }

    @Override
    public void writeAndFlushPacket(Channel channel, int protocol, boolean onlineMode) {
        if (captcha == null) {
            return;
        }
        captcha.writeAndFlushPacket(channel, protocol, onlineMode);
    }

    @Override
    public void release() {
        if (captcha == null) {
            return;
        }
        captcha.release();
    }

    @Override
    public boolean isForceCopyOnOnlineMode() {
        return true;
    }

    @Override
    public boolean isDirty() {
        // An empty slot also counts as dirty; isActuallyDirty reports the flag alone.
        return captcha == null || dirty;
    }

    public boolean isActuallyDirty() {
        return dirty;
    }

    public void setNewCaptcha(CaptchaAnswerGenerator answer, T packet) {
        this.answer = answer;
        // The new packet is stored before the old one is released, so the field never refers to a
        // freed packet.
        T oldPacket = this.captcha;
        this.captcha = packet;
        if (oldPacket != null) {
            oldPacket.release();
        }
        this.dirty = false;
        this.deleted = false;
    }

    public CaptchaHolderImpl(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public CaptchaAnswerGenerator getAnswer() {
        return answer;
    }

    @Override
    public T getCaptcha() {
        return captcha;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    @Override
    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

}
