/*
 * Counts downstream channels as they become active and inactive. It records the readable bytes of
 * each ByteBuf read or written in the downstream network statistics and forwards every message
 * unchanged.
 */
package net.caltano.nullcordx.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.atomic.LongAdder;

import net.md_5.bungee.BungeeCord;

@ChannelHandler.Sharable
public class ChannelStatisticsDownstreamHandler extends ChannelDuplexHandler {

    /**
     * A LongAdder takes concurrent increments from many event-loop threads; sum() reads the
     * current total.
     */
    public static final LongAdder OPENED_CONNECTIONS = new LongAdder();

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        OPENED_CONNECTIONS.increment();

        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        OPENED_CONNECTIONS.decrement();

        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object object) throws Exception {
        if (object instanceof ByteBuf) {
            ByteBuf buf = (ByteBuf) object;

            // Bytes are measured before the buffer is passed on and the reader index is left
            // untouched. Non-ByteBuf messages are forwarded without being counted.
            BungeeCord.getInstance().getNullCordX().getStatisticsManager().getDownstreamNetworkStatistics().addChannelReadPerSecond(buf.readableBytes());
        }

        super.channelRead(ctx, object);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object object, ChannelPromise promise) throws Exception {
        if (object instanceof ByteBuf) {
            ByteBuf buf = (ByteBuf) object;

            // Written buffers are measured the same way before they reach the next outbound
            // handler.
            BungeeCord.getInstance().getNullCordX().getStatisticsManager().getDownstreamNetworkStatistics().addChannelWritePerSecond(buf.readableBytes());
        }

        super.write(ctx, object, promise);
    }
}
