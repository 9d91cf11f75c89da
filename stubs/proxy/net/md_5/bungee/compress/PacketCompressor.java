// Stand-in for the host proxy: compresses each outgoing packet at or above the threshold with the
// network compression type and level of the settings and writes the uncompressed length before it
// (0 for a packet sent uncompressed).
package net.md_5.bungee.compress;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import lombok.Setter;
import net.md_5.bungee.protocol.DefinedPacket;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.natives.ByteBufAllocationUtils;
import net.caltano.nullcordx.natives.Natives;
import net.caltano.nullcordx.natives.compression.Compressor;

public class PacketCompressor extends MessageToByteEncoder<ByteBuf> {

    private final Compressor compressor = Natives.getNetworkCompressorFactory().createCompressor(ConfigSettings.IMP.PERFORMANCE.COMPRESSION.NETWORK.LEVEL);
    @Setter
    private int threshold = 256;

    /**
     * A buffer big enough for the packet once compressed and framed: the 3-byte frame length, the
     * uncompressed length and zlib's worst case for the payload.
     */
    public static ByteBuf allocateByteBufForCompression(ByteBufAllocator alloc, ByteBuf msg, int threshold) {
        int size = msg.readableBytes();
        if (size < threshold) {
            return alloc.directBuffer(3 + 1 + size);
        }
        int bound = size + (size >> 12) + (size >> 14) + (size >> 25) + 13;
        return alloc.directBuffer(3 + 5 + bound);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception {
        int size = msg.readableBytes();
        if (size < threshold) {
            DefinedPacket.writeVarInt(0, out);
            out.writeBytes(msg);
            return;
        }
        DefinedPacket.writeVarInt(size, out);
        ByteBuf source = ByteBufAllocationUtils.makeCorrect(ctx.alloc(), compressor, msg);
        try {
            compressor.deflate(source, out);
        } finally {
            source.release();
        }
        msg.skipBytes(size);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        compressor.close();
        super.handlerRemoved(ctx);
    }
}
