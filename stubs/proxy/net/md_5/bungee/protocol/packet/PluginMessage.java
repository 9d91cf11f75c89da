// Stand-in for the host proxy: takes the place of the served PluginMessage and adds the fork's
// (String, ByteBuf, boolean) constructor and calculatePacketSize(). Written from its callers.
package net.md_5.bungee.protocol.packet;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class PluginMessage extends DefinedPacket
{

    /**
     * From 1.13 on channels are namespaced: the old names of the standard channels are renamed.
     */
    public static final Function<String, String> MODERNISE = tag ->
    {
        switch ( tag )
        {
            case "MC|Brand":
                return "minecraft:brand";
            case "REGISTER":
                return "minecraft:register";
            case "UNREGISTER":
                return "minecraft:unregister";
            case "BungeeCord":
                return "bungeecord:main";
            default:
                return tag;
        }
    };

    private String tag;
    private byte[] data;
    private boolean allowExtendedPacket = false;

    /**
     * Copies the readable bytes of the buffer; the caller keeps ownership of it.
     */
    public PluginMessage(String tag, ByteBuf data, boolean allowExtendedPacket)
    {
        this( tag, ByteBufUtil.getBytes( data ), allowExtendedPacket );
    }

    @Override
    public void read(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion)
    {
        tag = ( protocolVersion >= ProtocolConstants.MINECRAFT_1_13 ) ? MODERNISE.apply( readString( buf ) ) : readString( buf, 20 );
        int maxSize = ( direction == ProtocolConstants.Direction.TO_SERVER ) ? Short.MAX_VALUE : 0x100000;
        Preconditions.checkArgument( buf.readableBytes() <= maxSize, "Payload too large" );
        data = new byte[ buf.readableBytes() ];
        buf.readBytes( data );
    }

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion)
    {
        writeString( ( protocolVersion >= ProtocolConstants.MINECRAFT_1_13 ) ? MODERNISE.apply( tag ) : tag, buf );
        buf.writeBytes( data );
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception
    {
        handler.handle( this );
    }

    public DataInput getStream()
    {
        return new DataInputStream( new ByteArrayInputStream( data ) );
    }

    /**
     * The size of the packet body: the channel name as a string and the payload.
     */
    public int calculatePacketSize()
    {
        int tagLength = tag.getBytes( StandardCharsets.UTF_8 ).length;
        return varIntBytes( tagLength ) + tagLength + data.length;
    }
}
