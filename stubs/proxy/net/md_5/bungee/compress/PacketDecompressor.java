// Stand-in for the host proxy: inflates each incoming packet whose uncompressed length is not 0.
package net.md_5.bungee.compress;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import lombok.Getter;
import lombok.Setter;
import net.md_5.bungee.protocol.DefinedPacket;

public class PacketDecompressor extends MessageToMessageDecoder<ByteBuf> {

    /**
     * The largest uncompressed packet a client may send.
     */
    private static final int MAX_UNCOMPRESSED = 1 << 23;

    private final Inflater inflater = new Inflater();
    /**
     * Set while the client is in the anti-bot check.
     */
    @Getter
    @Setter
    private boolean checking;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws DataFormatException {
        int size = DefinedPacket.readVarInt(in);
        if (size == 0) {
            out.add(in.retain());
            return;
        }
        if (size < 0 || size > MAX_UNCOMPRESSED) {
            throw new CorruptedFrameException("Bad uncompressed length " + size);
        }
        inflater.setInput(ByteBufUtil.getBytes(in));
        in.skipBytes(in.readableBytes());
        byte[] result = new byte[size];
        try {
            int length = inflater.inflate(result);
            if (length != size || !inflater.finished()) {
                throw new CorruptedFrameException("Uncompressed length " + length + " is not " + size);
            }
        } finally {
            inflater.reset();
        }
        out.add(Unpooled.wrappedBuffer(result));
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        inflater.end();
        super.handlerRemoved(ctx);
    }
}
