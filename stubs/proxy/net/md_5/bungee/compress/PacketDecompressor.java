// Stand-in for the host proxy: inflates each incoming packet whose uncompressed length is not 0,
// with the network compression type of the settings.
package net.md_5.bungee.compress;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import net.md_5.bungee.protocol.DefinedPacket;
import net.caltano.nullcordx.natives.ByteBufAllocationUtils;
import net.caltano.nullcordx.natives.Natives;
import net.caltano.nullcordx.natives.compression.Decompressor;

public class PacketDecompressor extends MessageToMessageDecoder<ByteBuf> {

    /**
     * The largest uncompressed packet a client may send.
     */
    private static final int MAX_UNCOMPRESSED = 1 << 23;

    private final Decompressor decompressor = Natives.getNetworkCompressorFactory().createDecompressor();
    /**
     * Set while the client is in the anti-bot check.
     */
    @Getter
    @Setter
    private boolean checking;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        int size = DefinedPacket.readVarInt(in);
        if (size == 0) {
            out.add(in.retain());
            return;
        }
        if (size < 0 || size > MAX_UNCOMPRESSED) {
            throw new CorruptedFrameException("Bad uncompressed length " + size);
        }
        ByteBuf source = ByteBufAllocationUtils.makeCorrect(ctx.alloc(), decompressor, in);
        ByteBuf result = ctx.alloc().directBuffer(size);
        try {
            decompressor.inflate(source, result, size);
            in.skipBytes(in.readableBytes());
            out.add(result);
            result = null;
        } finally {
            source.release();
            if (result != null) {
                result.release();
            }
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        decompressor.close();
        super.handlerRemoved(ctx);
    }
}
