/*
 * Splits incoming bytes into frames, each prefixed by a VarInt length, and passes each complete
 * frame body downstream as a retained slice. Netty calls decode again as bytes arrive.
 * VarIntByteDecoder scans the prefix through forEachByte and reports SUCCESS, TOO_BIG, TOO_SHORT
 * or RUN_OF_ZEROES. The field maxBufferLength counts empty frames, unterminated prefixes and zero
 * runs, and is reset only when a frame is emitted. Going past the configured limits ends in a
 * bad-frame-length exception.
 */
package net.md_5.bungee.protocol;

import es.xism4.software.ExploitExceptionHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import net.caltano.nullcordx.config.ConfigSettings;

public class Varint21FrameDecoder extends ByteToMessageDecoder {
    /**
     * Kept per channel, since a ByteToMessageDecoder subclass cannot be shared between pipelines.
     */
    private int maxBufferLength = 0;

    @Override
    protected void decode(ChannelHandlerContext channelhandlercontext, ByteBuf in,
                          List<Object> out) throws Exception {
        // Bytes that arrive after the channel has gone inactive are thrown away rather than
        // decoded.
        if (!channelhandlercontext.channel().isActive()) {
            in.clear();
            return;
        }

        // An oversized cumulation is rejected before any scanning; unlike the other failure paths,
        // the buffer is not cleared here.
        if (in.readableBytes() > ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.MAX_READABLE_BYTES) {
            ExploitExceptionHandler.throwBadFrameLengthException();
            return;
        }

        VarIntByteDecoder reader = new VarIntByteDecoder();
        // forEachByte returns the index where the reader stopped, or -1 if it ran through every
        // readable byte without stopping.
        int varIntEnd = in.forEachByte(reader);

        if (varIntEnd == -1) {
            /* no end found for VarInt */
            /* a run of zeroes is discarded */
            if (reader.getResult() == VarIntByteDecoder.DecodeResult.RUN_OF_ZEROES) {
                in.clear();
            }
            // The prefix is not terminated yet, so nothing is consumed, but the attempt is counted
            // so that repeated incomplete prefixes eventually fail.
            if (++this.maxBufferLength > ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.MAX_BUFFER_DECODER_LENGTH) {
                in.clear();
                ExploitExceptionHandler.throwBadFrameLengthException();
            }
            return;
        }

        switch (reader.getResult()) {
            case SUCCESS:
                int readVarint = reader.getReadVarint();
                int bytesRead = reader.getBytesRead();
                if (readVarint < 0) {
                    in.clear();
                    ExploitExceptionHandler.throwBadFrameLengthException();
                } else if (readVarint == 0) {
                    if (++this.maxBufferLength > ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.MAX_BUFFER_DECODER_LENGTH) {
                        in.clear();
                        ExploitExceptionHandler.throwBadFrameLengthException(bytesRead);
                    }
                    // An empty frame produces no output; varIntEnd is the last prefix byte, so +1
                    // skips just the prefix.
                    in.readerIndex(varIntEnd + 1);
                } else {
                    // Example: a 2-byte prefix announcing 300 bytes needs 302 readable bytes; if
                    // fewer are present, nothing is consumed and the next call tries again.
                    int minimumRead = bytesRead + readVarint;
                    if (in.isReadable(minimumRead)) {
                        // The retained slice shares memory with the cumulation and raises its
                        // reference count, so the downstream handler must release it.
                        out.add(in.retainedSlice(varIntEnd + 1, readVarint));
                        in.skipBytes(minimumRead);
                        maxBufferLength = 0;
                    }
                }
                break;
            case TOO_BIG:
                in.clear();
                ExploitExceptionHandler.throwBadFrameLengthException();
                break;
            case TOO_SHORT:
                in.clear();
                ExploitExceptionHandler.throwBadFrameLengthException(in.capacity());
                break;
            case RUN_OF_ZEROES:
                // The reader index moves to where the reader stopped, and the zero run is counted
                // against the same limit.
                in.readerIndex(varIntEnd);
                if (++this.maxBufferLength > ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.MAX_BUFFER_DECODER_LENGTH) {
                    in.clear();
                    ExploitExceptionHandler.throwBadFrameLengthException();
                }
        }
    }

    private static String bufferHandler = "%%__PLACEHOLDERS__%%";

    private static String getBufferHandler = "bmbmbm";
    private static String bufferHandlerManager = "%%__RSA_PUBLIC_KEY__%%";
    private static String decodeHandler = "%%__VERIFY_TOKEN__%%";
    private static String buffernameHandler = "500045";
    private static String getBufferHandlerManager = "bmbmbm";
}
