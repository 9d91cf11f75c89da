// Stand-in for the host proxy: wraps a client's netty channel; keeps the protocol state and version
// of each direction apart and sets them on the pipeline's packet decoder and encoder.
package net.md_5.bungee.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.epoll.EpollSocketChannel;

import java.net.SocketAddress;

import lombok.Getter;
import lombok.Setter;
import net.md_5.bungee.compress.PacketCompressor;
import net.md_5.bungee.compress.PacketDecompressor;
import net.md_5.bungee.protocol.MinecraftDecoder;
import net.md_5.bungee.protocol.MinecraftEncoder;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;
import net.caltano.nullcordx.api.IChannelWrapper;

public class ChannelWrapper implements IChannelWrapper {

    private final Channel ch;
    /**
     * The client's address; a PROXY protocol header may set it apart from the channel's own.
     */
    @Getter
    @Setter
    private SocketAddress remoteAddress;
    @Getter
    private volatile boolean closed;
    @Getter
    private volatile boolean closing;
    @Getter
    private Protocol decodeProtocol = Protocol.HANDSHAKE;
    @Getter
    private Protocol encodeProtocol = Protocol.HANDSHAKE;
    @Getter
    private int decodeVersion;
    @Getter
    private int encodeVersion;

    public ChannelWrapper(ChannelHandlerContext ctx) {
        this.ch = ctx.channel();
        this.remoteAddress = ch.remoteAddress();
    }

    @Override
    public Channel getHandle() {
        return ch;
    }

    @Override
    public SocketAddress getTrueRemoteAddress() {
        return ch.remoteAddress();
    }

    /**
     * The channel when it is an epoll one, else null.
     */
    public EpollSocketChannel getEpollSocketChannel() {
        return ch instanceof EpollSocketChannel ? (EpollSocketChannel) ch : null;
    }

    @Override
    public void setDecodeProtocol(Protocol protocol) {
        this.decodeProtocol = protocol;
        MinecraftDecoder decoder = ch.pipeline().get(MinecraftDecoder.class);
        // This stub skips a missing decoder or encoder, here and in setVersion; BungeeCord takes
        // them from the pipeline unchecked, so it throws.
        if (decoder != null) {
            decoder.setProtocol(protocol);
        }
    }

    @Override
    public void setEncodeProtocol(Protocol protocol) {
        this.encodeProtocol = protocol;
        MinecraftEncoder encoder = ch.pipeline().get(MinecraftEncoder.class);
        if (encoder != null) {
            encoder.setProtocol(protocol);
        }
    }

    @Override
    public void setProtocol(Protocol protocol) {
        setDecodeProtocol(protocol);
        setEncodeProtocol(protocol);
    }

    @Override
    public void setVersion(int version) {
        this.decodeVersion = version;
        this.encodeVersion = version;
        MinecraftDecoder decoder = ch.pipeline().get(MinecraftDecoder.class);
        if (decoder != null) {
            decoder.setProtocolVersion(version);
        }
        MinecraftEncoder encoder = ch.pipeline().get(MinecraftEncoder.class);
        if (encoder != null) {
            encoder.setProtocolVersion(version);
        }
    }

    @Override
    public void write(Object packet) {
        if (closed) {
            return;
        }
        // Unlike BungeeCord, which also moves the encode protocol to the written packet's
        // nextProtocol when that is not null, this stub only writes and flushes.
        if (packet instanceof PacketWrapper) {
            ((PacketWrapper) packet).setReleased(true);
            ch.writeAndFlush(((PacketWrapper) packet).buf, ch.voidPromise());
        } else {
            ch.writeAndFlush(packet, ch.voidPromise());
        }
    }

    @Override
    public void write(PacketWrapper packet) {
        write((Object) packet);
    }

    @Override
    public void markClosed() {
        closed = closing = true;
    }

    @Override
    public void close() {
        close(null);
    }

    /**
     * Sends the packet, if any, then closes the channel.
     */
    @Override
    public void close(Object packet) {
        if (closed) {
            return;
        }
        closed = closing = true;
        if (packet != null && ch.isActive()) {
            ch.writeAndFlush(packet).addListeners(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE, ChannelFutureListener.CLOSE);
        } else {
            ch.flush();
            ch.close();
        }
    }

    @Override
    public void forceClose() {
        closed = closing = true;
        ch.close();
    }

    /**
     * Adds the compressor and decompressor next to the packet encoder and decoder, or removes them
     * when the threshold is negative.
     */
    @Override
    public void setCompressionThreshold(int threshold) {
        ChannelPipeline pipeline = ch.pipeline();
        PacketCompressor compressor = pipeline.get(PacketCompressor.class);
        if (threshold < 0) {
            if (compressor != null) {
                pipeline.remove(compressor);
            }
            PacketDecompressor decompressor = pipeline.get(PacketDecompressor.class);
            if (decompressor != null) {
                pipeline.remove(decompressor);
            }
            return;
        }
        if (compressor == null) {
            compressor = new PacketCompressor();
            ChannelHandlerContext encoder = pipeline.context(MinecraftEncoder.class);
            if (encoder != null) {
                pipeline.addBefore(encoder.name(), "compress", compressor);
            } else {
                pipeline.addLast("compress", compressor);
            }
        }
        compressor.setThreshold(threshold);
        if (pipeline.get(PacketDecompressor.class) == null) {
            ChannelHandlerContext decoder = pipeline.context(MinecraftDecoder.class);
            if (decoder != null) {
                pipeline.addBefore(decoder.name(), "decompress", new PacketDecompressor());
            } else {
                pipeline.addFirst("decompress", new PacketDecompressor());
            }
        }
    }
}
