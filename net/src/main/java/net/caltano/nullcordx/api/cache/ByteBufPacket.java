/*
 * Holds pre-encoded packet buffers chosen by protocol version and sends them to a connection
 * without encoding them again. Every overload resolves to one of three paths: writeAndClose,
 * writePacket (write without flush) and writeAndFlushPacket, with the IChannelWrapper forms
 * unwrapping to the Netty channel. Each send wraps a retained duplicate, so the cached buffer
 * keeps its own reference and read indices, or a full copy when online mode is passed and the
 * implementation asks for one.
 */
package net.caltano.nullcordx.api.cache;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import net.caltano.nullcordx.api.IChannelWrapper;
import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.protocol.ReadyByteBuf;

public interface ByteBufPacket extends Releasable {

    /**
     * May return null when no buffer exists for that protocol; the write methods then send
     * nothing.
     */
    ByteBuf getByteBufByProtocol(int protocol);

    default void writeAndClose(IChannelWrapper channelWrapper, int protocol){
        writeAndClose(channelWrapper, protocol, false);
    }

    default void writeAndClose(IChannelWrapper channelWrapper, int protocol, boolean onlineMode){
        final ByteBuf buf = getByteBufByProtocol(protocol);
        // Without a buffer the connection is still closed, unlike writePacket, which just returns.
        if (buf == null){
            channelWrapper.close();
            return;
        }
        if (buf.refCnt() == 0) { // is packet already release?
            channelWrapper.close();
            return;
        }
        channelWrapper.close(new ReadyByteBuf(onlineMode && isForceCopyOnOnlineMode() ? buf.copy() : buf.retainedDuplicate()));
    }

    default void writePacket(IChannelWrapper channelWrapper, int protocol){
        writePacket(channelWrapper.getHandle(), protocol);
    }

    default void writePacket(IChannelWrapper channelWrapper, int protocol, boolean onlineMode){
        writePacket(channelWrapper.getHandle(), protocol, onlineMode);
    }

    default void writePacket(Channel channel, int protocol){
        writePacket(channel, protocol, false);
    }

    default void writePacket(Channel channel, int protocol, boolean onlineMode){
        final ByteBuf buf = getByteBufByProtocol(protocol);
        if (buf == null) {
            return;
        }
        // The void promise means no future is created for this write.
        channel.write(new ReadyByteBuf(onlineMode && isForceCopyOnOnlineMode() ? buf.copy() : buf.retainedDuplicate()), channel.voidPromise());
    }

    default void writeAndFlushPacket(IChannelWrapper channelWrapper, int protocol){
        writeAndFlushPacket(channelWrapper.getHandle(), protocol);
    }

    default void writeAndFlushPacket(IChannelWrapper channelWrapper, int protocol, boolean onlineMode){
        writeAndFlushPacket(channelWrapper.getHandle(), protocol, onlineMode);
    }

    default void writeAndFlushPacket(Channel channel, int protocol){
        writeAndFlushPacket(channel, protocol, false);
    }

    default void writeAndFlushPacket(Channel channel, int protocol, boolean onlineMode){
        final ByteBuf buf = getByteBufByProtocol(protocol);
        if (buf == null) {
            return;
        }
        channel.writeAndFlush(new ReadyByteBuf(onlineMode && isForceCopyOnOnlineMode() ? buf.copy() : buf.retainedDuplicate()), channel.voidPromise());
    }

    /**
     * @return true if need to call ByteBuf#copy method in online mode
     */
    default boolean isForceCopyOnOnlineMode() {
        // By default the buffer is shared via retainedDuplicate; override to force a copy whenever
        // online mode is passed.
        return false;
    }

}
