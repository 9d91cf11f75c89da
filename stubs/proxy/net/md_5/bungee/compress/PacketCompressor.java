// Stand-in for the host proxy: compresses each outgoing packet at or above the threshold with zlib
// and writes the uncompressed length before it (0 for a packet sent uncompressed).
package net.md_5.bungee.compress;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.zip.Deflater;

import lombok.Setter;
import net.md_5.bungee.protocol.DefinedPacket;

public class PacketCompressor extends MessageToByteEncoder<ByteBuf> {

    private final Deflater deflater = new Deflater();
    private final byte[] buffer = new byte[8192];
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
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int size = msg.readableBytes();
        if (size < threshold) {
            DefinedPacket.writeVarInt(0, out);
            out.writeBytes(msg);
            return;
        }
        DefinedPacket.writeVarInt(size, out);
        deflater.setInput(ByteBufUtil.getBytes(msg));
        msg.skipBytes(size);
        deflater.finish();
        while (!deflater.finished()) {
            int length = deflater.deflate(buffer);
            out.writeBytes(buffer, 0, length);
        }
        deflater.reset();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        deflater.end();
        super.handlerRemoved(ctx);
    }
}
