/*
 * Holds one Netty ByteBuf; Lombok @Data generates its constructor, getter, equals, hashCode and
 * toString.
 */
package net.caltano.nullcordx.protocol;

import io.netty.buffer.ByteBuf;

import lombok.Data;

@Data
public final class ReadyByteBuf {
    private final ByteBuf byteBuf;
}
