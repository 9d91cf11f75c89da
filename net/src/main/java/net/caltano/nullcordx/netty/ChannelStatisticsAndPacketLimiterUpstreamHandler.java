/*
 * Counts upstream channels and records the bytes each one reads and writes in the upstream network
 * statistics. Inbound buffers that break a PacketLimit are dropped. Limits apply over one-second
 * windows read from ScheduledCounter. Byte and packet totals belong to each handler instance and
 * reset whenever the second changes. A rejected buffer is released here, and the connection is
 * closed through the player if one is attached, or through the channel otherwise.
 */
package net.caltano.nullcordx.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.LongAdder;

import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.tasks.ScheduledCounter;

public class ChannelStatisticsAndPacketLimiterUpstreamHandler extends ChannelDuplexHandler {
    private int packetBytesPerSecond = 0;
    private int packetsSentPerSecond = 0;
    /**
     * Second of the last checked read. It is compared only for equality with the counter's current
     * second, and the totals are cleared when the two differ.
     */
    private int lastSecond = -1;

    @Getter
    @Setter
    private PacketLimit packetLimit = null;

    @Getter
    @Setter
    private ProxiedPlayer connection;

    /**
     * Shared by all instances; it is incremented on activation and decremented on deactivation.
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

            BungeeCord.getInstance().getNullCordX().getStatisticsManager().getUpstreamNetworkStatistics().addChannelReadPerSecond(buf.readableBytes());

            // A rejected buffer is not passed down the pipeline, so it must be released here or
            // its memory is never returned.
            if (!checkPacketLimit(ctx, buf)) {
                buf.release();
                return;
            }
        }

        super.channelRead(ctx, object);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object object, ChannelPromise promise) throws Exception {
        if (object instanceof ByteBuf) {
            ByteBuf buf = (ByteBuf) object;

            BungeeCord.getInstance().getNullCordX().getStatisticsManager().getUpstreamNetworkStatistics().addChannelWritePerSecond(buf.readableBytes());
        }

        super.write(ctx, object, promise);
    }

    private boolean checkPacketLimit(final ChannelHandlerContext ctx, final ByteBuf buf) {
        final PacketLimit packetLimit = this.packetLimit;
        if (packetLimit == null) {
            return true;
        }

        final ScheduledCounter scheduledCounter = ScheduledCounter.getInstance();
        // Without a counter there is no window to measure against, so every read passes.
        if (scheduledCounter == null) {
            return true;
        }

        final int currentSecond = scheduledCounter.getCurrentSecond();
        if (currentSecond != lastSecond) {
            lastSecond = currentSecond;
            packetsSentPerSecond = 0;
            packetBytesPerSecond = 0;
        }

        final int packetLength = buf.readableBytes();
        // An oversized buffer is rejected before it is added to the window totals.
        if (packetLength > packetLimit.getMaxBytes()) {
            closeConnection(ctx, getConnectionName(ctx) + " sent a packet exceeding the limit of " + packetLimit.getMaxBytes() + " bytes");

            return false;
        }

        // Example: with maxPacketBytesPerSecond 1000, reads of 600 and 500 bytes in the same
        // second reach 1100 and close the connection on the second read.
        packetBytesPerSecond += packetLength;
        if (packetBytesPerSecond > packetLimit.getMaxPacketBytesPerSecond()) {
            closeConnection(ctx, getConnectionName(ctx) + " reached the limit of " + packetLimit.getMaxPacketBytesPerSecond() + " bytes per second");

            return false;
        }

        // The count grows only after the byte check passes, so each accepted read counts as one
        // packet.
        packetsSentPerSecond++;
        if (packetsSentPerSecond > packetLimit.getMaxPacketsSentPerSecond()) {
            closeConnection(ctx, getConnectionName(ctx) + " reached the limit of " + packetLimit.getMaxPacketsSentPerSecond() + " packet per second");

            return false;
        }

        return true;
    }

    private String getConnectionName(final ChannelHandlerContext ctx) {
        String name = null;

        final ProxiedPlayer connection = this.connection;
        if (connection != null) {
            name = connection.getName();
        }

        if (name == null) {
            // Falls back to the remote IP text when no player is attached or the name is null. The
            // cast requires the remote address to be an InetSocketAddress.
            name = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
        }

        return name;
    }

    private void closeConnection(final ChannelHandlerContext ctx, final String message) {
        final ProxiedPlayer connection = this.connection;
        if (connection != null) {
            // The message reaches forceClose only when a player is attached; otherwise the channel
            // is simply closed and the message is not used.
            connection.forceClose(message);
        } else {
            ctx.close();
        }
    }
}
