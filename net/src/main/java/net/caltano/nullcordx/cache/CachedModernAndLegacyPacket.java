/*
 * Pairs two cached packets and chooses between them by client protocol: numbers up to 578 are
 * served from the legacy packet and higher numbers from the modern one. Release frees both halves
 * together.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import net.caltano.nullcordx.api.cache.ByteBufPacket;

public class CachedModernAndLegacyPacket<T extends ByteBufPacket> implements ByteBufPacket {
    private final T modern;
    private final T legacy;

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        // The boundary is inclusive: protocol 578 is answered from the legacy packet and 579 from
        // the modern one.
        if (protocol <= 578) {
            return legacy.getByteBufByProtocol(protocol);
        }
        return modern.getByteBufByProtocol(protocol);
    }

    @Override
    public void release() {
        modern.release();
        legacy.release();
    }

    public CachedModernAndLegacyPacket(T modern, T legacy) {
        this.modern = modern;
        this.legacy = legacy;
    }

    public T getModern() {
        return modern;
    }

    public T getLegacy() {
        return legacy;
    }
}
