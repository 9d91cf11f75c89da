package net.caltano.nullcordx.protocol;

import io.netty.buffer.ByteBuf;

/**
 * The value of one entity metadata entry, written in the client's protocol version.
 */
public interface Metadata {

    /**
     * The same value may be encoded differently for each protocol number.
     */
    void writeMetadata(ByteBuf buf, int protocol);
}
