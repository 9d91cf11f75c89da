// Stand-in for the host proxy: takes the place of the served DefinedPacket. It keeps the read and
// write helpers that the served packet classes and the project call, and adds the fork's helpers
// (varIntBytes, write21BitVarInt, writeVarLong, writeNamelessTag, createFastBadPacketException).
// Written from the callers and the Minecraft wire format.
package net.md_5.bungee.protocol;

import com.google.common.base.Function;
import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.caltano.nullcordx.protocol.packets.exceptions.FastBadPacketException;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentStyle;
import net.md_5.bungee.chat.ComponentSerializer;

import se.llbit.nbt.NamedTag;
import se.llbit.nbt.SpecificTag;
import se.llbit.nbt.Tag;

public abstract class DefinedPacket
{

    public <T> T readNullable(Function<ByteBuf, T> reader, ByteBuf buf)
    {
        return buf.readBoolean() ? reader.apply( buf ) : null;
    }

    public <T> void writeNullable(T t0, BiConsumer<T, ByteBuf> writer, ByteBuf buf)
    {
        buf.writeBoolean( t0 != null );
        if ( t0 != null )
        {
            writer.accept( t0, buf );
        }
    }

    public static void writeString(String s, ByteBuf buf)
    {
        writeString( s, buf, Short.MAX_VALUE );
    }

    public static void writeString(String s, ByteBuf buf, int maxLength)
    {
        if ( s.length() > maxLength )
        {
            throw new OverflowPacketException( "Cannot send string longer than " + maxLength + " (got " + s.length() + " characters)" );
        }
        byte[] b = s.getBytes( StandardCharsets.UTF_8 );
        writeVarInt( b.length, buf );
        buf.writeBytes( b );
    }

    public static String readString(ByteBuf buf)
    {
        return readString( buf, Short.MAX_VALUE );
    }

    public static String readString(ByteBuf buf, int maxLen)
    {
        int len = readVarInt( buf );
        // A UTF-8 char takes at most three bytes here.
        if ( len > maxLen * 3 )
        {
            throw new OverflowPacketException( "Cannot receive string longer than " + maxLen * 3 + " (got " + len + " bytes)" );
        }
        String s = buf.toString( buf.readerIndex(), len, StandardCharsets.UTF_8 );
        buf.readerIndex( buf.readerIndex() + len );
        if ( s.length() > maxLen )
        {
            throw new OverflowPacketException( "Cannot receive string longer than " + maxLen + " (got " + s.length() + " characters)" );
        }
        return s;
    }

    public static Either<String, BaseComponent> readEitherBaseComponent(ByteBuf buf, int protocolVersion, boolean string)
    {
        return ( string ) ? Either.left( readString( buf ) ) : Either.right( readBaseComponent( buf, protocolVersion ) );
    }

    public static BaseComponent readBaseComponent(ByteBuf buf, int protocolVersion)
    {
        return readBaseComponent( buf, Short.MAX_VALUE, protocolVersion );
    }

    /**
     * Chat components travel as JSON text, and as NBT from 1.20.3 on.
     */
    public static BaseComponent readBaseComponent(ByteBuf buf, int maxStringLength, int protocolVersion)
    {
        if ( protocolVersion >= ProtocolConstants.MINECRAFT_1_20_3 )
        {
            JsonElement json = TagUtil.toJson( (SpecificTag) readTag( buf, protocolVersion ) );
            return ComponentSerializer.deserialize( json );
        }
        return ComponentSerializer.deserialize( readString( buf, maxStringLength ) );
    }

    public static ComponentStyle readComponentStyle(ByteBuf buf, int protocolVersion)
    {
        JsonElement json = TagUtil.toJson( (SpecificTag) readTag( buf, protocolVersion ) );
        return ComponentSerializer.deserializeStyle( json );
    }

    public static void writeEitherBaseComponent(Either<String, BaseComponent> message, ByteBuf buf, int protocolVersion)
    {
        if ( message.isLeft() )
        {
            writeString( message.getLeft(), buf );
        } else
        {
            writeBaseComponent( message.getRight(), buf, protocolVersion );
        }
    }

    public static void writeBaseComponent(BaseComponent message, ByteBuf buf, int protocolVersion)
    {
        if ( protocolVersion >= ProtocolConstants.MINECRAFT_1_20_3 )
        {
            writeTag( TagUtil.fromJson( ComponentSerializer.toJson( message ) ), buf, protocolVersion );
        } else
        {
            writeString( ComponentSerializer.toString( message ), buf );
        }
    }

    public static void writeComponentStyle(ComponentStyle style, ByteBuf buf, int protocolVersion)
    {
        writeTag( TagUtil.fromJson( ComponentSerializer.toJson( style ) ), buf, protocolVersion );
    }

    public static void writeArray(byte[] b, ByteBuf buf)
    {
        writeVarInt( b.length, buf );
        buf.writeBytes( b );
    }

    public static byte[] toArray(ByteBuf buf)
    {
        byte[] ret = new byte[ buf.readableBytes() ];
        buf.readBytes( ret );
        return ret;
    }

    public static byte[] readArray(ByteBuf buf)
    {
        return readArray( buf, buf.readableBytes() );
    }

    public static byte[] readArray(ByteBuf buf, int limit)
    {
        int len = readVarInt( buf );
        if ( len > limit )
        {
            throw new OverflowPacketException( "Cannot receive byte array longer than " + limit + " (got " + len + " bytes)" );
        }
        byte[] ret = new byte[ len ];
        buf.readBytes( ret );
        return ret;
    }

    public static int[] readVarIntArray(ByteBuf buf)
    {
        int len = readVarInt( buf );
        int[] ret = new int[ len ];
        for ( int i = 0; i < len; i++ )
        {
            ret[i] = readVarInt( buf );
        }
        return ret;
    }

    public static void writeStringArray(List<String> s, ByteBuf buf)
    {
        writeVarInt( s.size(), buf );
        for ( String str : s )
        {
            writeString( str, buf );
        }
    }

    public static List<String> readStringArray(ByteBuf buf)
    {
        int len = readVarInt( buf );
        List<String> ret = new ArrayList<>( len );
        for ( int i = 0; i < len; i++ )
        {
            ret.add( readString( buf ) );
        }
        return ret;
    }

    public static int readVarInt(ByteBuf input)
    {
        return readVarInt( input, 5 );
    }

    public static int readVarInt(ByteBuf input, int maxBytes)
    {
        int out = 0;
        int bytes = 0;
        byte in;
        do
        {
            in = input.readByte();
            out |= ( in & 0x7F ) << ( bytes++ * 7 );
            if ( bytes > maxBytes )
            {
                throw new OverflowPacketException( "VarInt too big (max " + maxBytes + ")" );
            }
        } while ( ( in & 0x80 ) == 0x80 );
        return out;
    }

    public static void writeVarInt(int value, ByteBuf output)
    {
        while ( true )
        {
            if ( ( value & ~0x7F ) == 0 )
            {
                output.writeByte( value );
                return;
            }
            output.writeByte( ( value & 0x7F ) | 0x80 );
            value >>>= 7;
        }
    }

    /**
     * The number of bytes {@link #writeVarInt(int, ByteBuf)} takes for the value; 5 for negatives.
     */
    public static int varIntBytes(int value)
    {
        int bytes = 1;
        while ( ( value & ~0x7F ) != 0 )
        {
            value >>>= 7;
            bytes++;
        }
        return bytes;
    }

    /**
     * Writes the value as a VarInt that always takes three bytes (values up to 2^21 - 1), so a
     * frame length can be written in place once the frame is known.
     */
    public static void write21BitVarInt(int value, ByteBuf buf)
    {
        buf.writeByte( ( value & 0x7F ) | 0x80 );
        buf.writeByte( ( ( value >>> 7 ) & 0x7F ) | 0x80 );
        buf.writeByte( ( value >>> 14 ) & 0x7F );
    }

    public static void writeVarLong(long value, ByteBuf output)
    {
        while ( ( value & ~0x7FL ) != 0 )
        {
            output.writeByte( (int) ( value & 0x7F ) | 0x80 );
            value >>>= 7;
        }
        output.writeByte( (int) value );
    }

    /**
     * The short-with-extension length used by old modded plugin messages: 15 low bits, then one
     * more byte when the top bit is set.
     */
    public static int readVarShort(ByteBuf buf)
    {
        int low = buf.readUnsignedShort();
        int high = 0;
        if ( ( low & 0x8000 ) != 0 )
        {
            low = low & 0x7FFF;
            high = buf.readUnsignedByte();
        }
        return ( ( high & 0xFF ) << 15 ) | low;
    }

    public static void writeVarShort(ByteBuf buf, int toWrite)
    {
        int low = toWrite & 0x7FFF;
        int high = ( toWrite & 0x7F8000 ) >> 15;
        if ( high != 0 )
        {
            low = low | 0x8000;
        }
        buf.writeShort( low );
        if ( high != 0 )
        {
            buf.writeByte( high );
        }
    }

    public static void writeUUID(UUID value, ByteBuf output)
    {
        output.writeLong( value.getMostSignificantBits() );
        output.writeLong( value.getLeastSignificantBits() );
    }

    public static UUID readUUID(ByteBuf input)
    {
        return new UUID( input.readLong(), input.readLong() );
    }

    public static void writeProperties(Property[] properties, ByteBuf buf)
    {
        if ( properties == null )
        {
            writeVarInt( 0, buf );
            return;
        }
        writeVarInt( properties.length, buf );
        for ( Property prop : properties )
        {
            writeString( prop.getName(), buf );
            writeString( prop.getValue(), buf );
            buf.writeBoolean( prop.getSignature() != null );
            if ( prop.getSignature() != null )
            {
                writeString( prop.getSignature(), buf );
            }
        }
    }

    public static Property[] readProperties(ByteBuf buf)
    {
        Property[] properties = new Property[ readVarInt( buf ) ];
        for ( int j = 0; j < properties.length; j++ )
        {
            String name = readString( buf );
            String value = readString( buf );
            String signature = buf.readBoolean() ? readString( buf ) : null;
            properties[j] = new Property( name, value, signature );
        }
        return properties;
    }

    public static void writePublicKey(PlayerPublicKey publicKey, ByteBuf buf)
    {
        buf.writeLong( publicKey.getExpiry() );
        writeArray( publicKey.getKey(), buf );
        writeArray( publicKey.getSignature(), buf );
    }

    public static PlayerPublicKey readPublicKey(ByteBuf buf)
    {
        return new PlayerPublicKey( buf.readLong(), readArray( buf, 512 ), readArray( buf, 4096 ) );
    }

    public static void writeNumberFormat(NumberFormat format, ByteBuf buf, int protocolVersion)
    {
        writeVarInt( format.getType().ordinal(), buf );
        switch ( format.getType() )
        {
            case STYLED:
                writeComponentStyle( (ComponentStyle) format.getValue(), buf, protocolVersion );
                break;
            case FIXED:
                writeBaseComponent( (BaseComponent) format.getValue(), buf, protocolVersion );
                break;
            default:
                break;
        }
    }

    public static NumberFormat readNumberFormat(ByteBuf buf, int protocolVersion)
    {
        // An unknown type throws ArrayIndexOutOfBoundsException here; BungeeCord throws
        // IllegalArgumentException.
        NumberFormat.Type type = NumberFormat.Type.values()[ readVarInt( buf ) ];
        switch ( type )
        {
            case STYLED:
                return new NumberFormat( type, readComponentStyle( buf, protocolVersion ) );
            case FIXED:
                return new NumberFormat( type, readBaseComponent( buf, protocolVersion ) );
            default:
                return new NumberFormat( type, null );
        }
    }

    /**
     * Before 1.20.2 an NBT root carries a name; from 1.20.2 on it has none.
     */
    public static Tag readTag(ByteBuf input, int protocolVersion)
    {
        DataInputStream in = new DataInputStream( new ByteBufInputStream( input ) );
        Tag tag;
        if ( protocolVersion >= ProtocolConstants.MINECRAFT_1_20_2 )
        {
            try
            {
                // BungeeCord returns Tag.END when this type byte is 0; this stub hands 0 on to
                // SpecificTag.read.
                byte type = in.readByte();
                tag = SpecificTag.read( type, in );
            } catch ( IOException ex )
            {
                throw new BadPacketException( "Could not read tag", ex );
            }
        } else
        {
            tag = NamedTag.read( in );
        }
        if ( tag.isError() )
        {
            throw new BadPacketException( "Error reading tag: " + tag.error() );
        }
        return tag;
    }

    public static void writeTag(Tag tag, ByteBuf output, int protocolVersion)
    {
        // BungeeCord writes the tag as given, a SpecificTag without a name and a NamedTag with
        // one, whatever the version. This stub picks the form by version, adding an empty root
        // name before 1.20.2 and dropping any name from 1.20.2 on.
        if ( protocolVersion >= ProtocolConstants.MINECRAFT_1_20_2 )
        {
            writeNamelessTag( tag, output );
            return;
        }
        try
        {
            Tag named = ( tag instanceof NamedTag ) ? tag : new NamedTag( "", (SpecificTag) tag );
            named.write( new DataOutputStream( new ByteBufOutputStream( output ) ) );
        } catch ( IOException ex )
        {
            throw new BadPacketException( "Could not write tag", ex );
        }
    }

    /**
     * Writes the tag's type and body without a root name.
     */
    public static void writeNamelessTag(Tag tag, ByteBuf output)
    {
        SpecificTag specific = ( tag instanceof NamedTag ) ? ( (NamedTag) tag ).getTag() : (SpecificTag) tag;
        try
        {
            DataOutputStream out = new DataOutputStream( new ByteBufOutputStream( output ) );
            out.writeByte( specific.tagType() );
            specific.write( out );
        } catch ( IOException ex )
        {
            throw new BadPacketException( "Could not write tag", ex );
        }
    }

    public static <E extends Enum<E>> void writeEnumSet(EnumSet<E> enumset, Class<E> oclass, ByteBuf buf)
    {
        E[] enums = oclass.getEnumConstants();
        BitSet bits = new BitSet( enums.length );
        for ( int i = 0; i < enums.length; ++i )
        {
            if ( enumset.contains( enums[i] ) )
            {
                bits.set( i );
            }
        }
        writeFixedBitSet( bits, enums.length, buf );
    }

    public static <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> oclass, ByteBuf buf)
    {
        E[] enums = oclass.getEnumConstants();
        BitSet bits = readFixedBitSet( enums.length, buf );
        EnumSet<E> set = EnumSet.noneOf( oclass );
        for ( int i = 0; i < enums.length; ++i )
        {
            if ( bits.get( i ) )
            {
                set.add( enums[i] );
            }
        }
        return set;
    }

    public static BitSet readFixedBitSet(int size, ByteBuf buf)
    {
        byte[] bits = new byte[ ( size + 7 ) >> 3 ];
        buf.readBytes( bits );
        return BitSet.valueOf( bits );
    }

    public static void writeFixedBitSet(BitSet bits, int size, ByteBuf buf)
    {
        if ( bits.length() > size )
        {
            throw new OverflowPacketException( "BitSet too large (expected " + size + " got " + bits.size() + ")" );
        }
        buf.writeBytes( Arrays.copyOf( bits.toByteArray(), ( size + 7 ) >> 3 ) );
    }

    /**
     * A bad-packet exception without a stack trace, for input that is thrown away anyway.
     */
    public static BadPacketException createFastBadPacketException(String message)
    {
        return new FastBadPacketException( message );
    }

    public void read(ByteBuf buf)
    {
        throw new UnsupportedOperationException( "Packet must implement read method" );
    }

    public void read(ByteBuf buf, Protocol protocol, ProtocolConstants.Direction direction, int protocolVersion)
    {
        read( buf, direction, protocolVersion );
    }

    public void read(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion)
    {
        read( buf );
    }

    public void write(ByteBuf buf)
    {
        throw new UnsupportedOperationException( "Packet must implement write method" );
    }

    public void write(ByteBuf buf, Protocol protocol, ProtocolConstants.Direction direction, int protocolVersion)
    {
        write( buf, direction, protocolVersion );
    }

    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion)
    {
        write( buf );
    }

    /**
     * The state the connection moves to once this packet is handled, or null to stay.
     */
    public Protocol nextProtocol()
    {
        return null;
    }

    public abstract void handle(AbstractPacketHandler handler) throws Exception;

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
