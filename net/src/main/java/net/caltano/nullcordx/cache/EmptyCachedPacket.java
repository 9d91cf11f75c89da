/*
 * Packet with no content for any protocol version: each lookup returns a new retained duplicate of
 * one shared, empty heap buffer, and release does nothing.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import net.caltano.nullcordx.api.cache.ByteBufPacket;

public class EmptyCachedPacket implements ByteBufPacket {

    private static final ByteBuf EMPTY_BYTE_BUF;

    static {
        EMPTY_BYTE_BUF = ByteBufAllocator.DEFAULT.heapBuffer();
    }

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        // Each duplicate raises the shared buffer's reference count, and the caller is responsible
        // for releasing it.
        return EMPTY_BYTE_BUF.retainedDuplicate();
    }

    @Override
    public void release() {

    }

}
