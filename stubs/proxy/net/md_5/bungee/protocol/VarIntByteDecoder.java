// Stand-in for the host proxy: the byte scanner that Varint21FrameDecoder runs over a frame's
// length prefix. Written from its caller.
package net.md_5.bungee.protocol;

import io.netty.util.ByteProcessor;

import lombok.Getter;

/**
 * Reads a VarInt of at most three bytes (21 bits) one byte at a time. {@code forEachByte} stops on
 * the byte that ends the VarInt (or on the first non-zero byte after a run of zeroes, or when the
 * prefix is too long), so its return value is the index of that byte.
 */
@Getter
public class VarIntByteDecoder implements ByteProcessor
{

    private int readVarint;
    private int bytesRead;
    private DecodeResult result = DecodeResult.TOO_SHORT;

    @Override
    public boolean process(byte k)
    {
        if ( k == 0 && bytesRead == 0 )
        {
            // Leading zeroes carry no frame: keep going until something else shows up.
            result = DecodeResult.RUN_OF_ZEROES;
            return true;
        }
        if ( result == DecodeResult.RUN_OF_ZEROES )
        {
            // Stop on the first byte after the zeroes, so the caller can skip them.
            return false;
        }
        readVarint |= ( k & 0x7F ) << bytesRead++ * 7;
        if ( bytesRead > 3 )
        {
            result = DecodeResult.TOO_BIG;
            return false;
        }
        if ( ( k & 0x80 ) != 128 )
        {
            result = DecodeResult.SUCCESS;
            return false;
        }
        return true;
    }

    public enum DecodeResult
    {

        SUCCESS,
        TOO_SHORT,
        TOO_BIG,
        RUN_OF_ZEROES
    }
}
