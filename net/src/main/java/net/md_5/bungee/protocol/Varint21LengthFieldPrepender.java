/*
 * Writes each outgoing buffer as a VarInt length followed by its bytes, the form the frame decoder
 * splits on. allocateBuffer sizes a direct buffer to exactly prefix plus body through
 * getAllocationCapacity. The static encode can also be called outside a pipeline. The encoder
 * keeps no state, which is why it can be marked Sharable.
 */
package net.md_5.bungee.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class Varint21LengthFieldPrepender extends MessageToByteEncoder<ByteBuf>
{

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception
    {
        encode( msg, out );
    }

    @Override
    protected ByteBuf allocateBuffer(ChannelHandlerContext ctx, ByteBuf msg, boolean preferDirect) throws Exception
    {
        return ctx.alloc().directBuffer( getAllocationCapacity( msg ) );
    }

    public static void encode(ByteBuf msg, ByteBuf out)
    {
        int length = msg.readableBytes();
        DefinedPacket.writeVarInt( length, out );
        out.writeBytes( msg );
    }

    public static int getAllocationCapacity(ByteBuf msg)
    {
        // Example: a 200-byte message needs a 2-byte prefix, so 202 bytes are allocated.
        return DefinedPacket.varIntBytes( msg.readableBytes() ) + msg.readableBytes();
    }

    /**
     * Each mask tests whether any bits lie above the next 7-bit group. Example: 200 fails the
     * first test and passes the second, giving 2; negative values always give 5.
     */
    static int varintSize(int paramInt)
    {
        if ( ( paramInt & 0xFFFFFF80 ) == 0 )
        {
            return 1;
        }
        if ( ( paramInt & 0xFFFFC000 ) == 0 )
        {
            return 2;
        }
        if ( ( paramInt & 0xFFE00000 ) == 0 )
        {
            return 3;
        }
        if ( ( paramInt & 0xF0000000 ) == 0 )
        {
            return 4;
        }
        return 5;
    }
}
