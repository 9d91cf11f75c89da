/*
 * Maps an answer string to its prebuilt message packet. getMessage is a plain map lookup, so an
 * unknown answer yields null, and release frees every packet in the map.
 */
package net.caltano.nullcordx.cache;

import java.util.Map;

import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedCaptchaMessages;

public class CachedCaptchaMessagesImpl implements CachedCaptchaMessages {

    private final Map<String, ByteBufPacket> messages;

    @Override
    public void release() {
        for (ByteBufPacket packet : messages.values()) {
            packet.release();
        }
    }

    @Override
    public ByteBufPacket getMessage(String answer) {
        return messages.get(answer);
    }

    public CachedCaptchaMessagesImpl(Map<String, ByteBufPacket> messages) {
        this.messages = messages;
    }
}
