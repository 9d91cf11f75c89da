// Stand-in for the host proxy: the last handler of a channel's pipeline, which hands the decoded
// packets and the channel's events to the current PacketHandler, and takes the client's address
// from a PROXY protocol header.
package net.md_5.bungee.netty;

import com.google.common.base.Preconditions;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyMessage;

import java.net.InetSocketAddress;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.protocol.PacketWrapper;
import net.caltano.nullcordx.api.events.HAProxyConnectionInitEvent;

public class HandlerBoss extends ChannelInboundHandlerAdapter {

    private ChannelWrapper channel;
    private PacketHandler handler;

    public void setHandler(PacketHandler handler) {
        Preconditions.checkArgument(handler != null, "handler");
        if (this.handler != null) {
            this.handler.handlerChanged();
        }
        this.handler = handler;
    }

    public PacketHandler getHandler() {
        return handler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        if (handler != null) {
            channel = new ChannelWrapper(ctx);
            handler.connected(channel);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (handler != null && channel != null) {
            channel.markClosed();
            handler.disconnected(channel);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HAProxyMessage) {
            HAProxyMessage proxy = (HAProxyMessage) msg;
            try {
                // the client's own address, from the PROXY header; a cancelled event closes it
                if (proxy.sourceAddress() != null && handler instanceof InitialHandler) {
                    InetSocketAddress address = new InetSocketAddress(proxy.sourceAddress(), proxy.sourcePort());
                    channel.setRemoteAddress(address);
                    ProxyServer.getInstance().getPluginManager().callEvent(new HAProxyConnectionInitEvent(address,
                            ((InitialHandler) handler).getListener(), (event, error) -> {
                                if (event.isCancelled()) {
                                    channel.close();
                                }
                            }));
                }
            } finally {
                proxy.release();
            }
            return;
        }
        if (!(msg instanceof PacketWrapper)) {
            ctx.fireChannelRead(msg);
            return;
        }
        PacketWrapper packet = (PacketWrapper) msg;
        try {
            if (handler != null && handler.shouldHandle(packet)) {
                if (packet.packet != null) {
                    // BungeeCord catches CancelSendSignal from this call and skips
                    // handle(PacketWrapper); this stub lets it propagate.
                    packet.packet.handle(handler);
                }
                handler.handle(packet);
            }
        } finally {
            packet.trySingleRelease();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (!ctx.channel().isActive()) {
            return;
        }
        // BungeeCord first logs the cause by type, such as timeouts, bad packets and IO errors;
        // this stub does not.
        if (handler != null) {
            try {
                handler.exception(cause);
            } catch (Exception ex) {
                ProxyServer.getInstance().getLogger().log(Level.SEVERE, handler + " - exception processing exception", ex);
            }
        } else {
            ProxyServer.getInstance().getLogger().log(Level.WARNING, "Exception on a channel without handler", cause);
        }
        ctx.close();
    }
}
