package net.md_5.bungee.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;

import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.protocol.ReadyByteBufEncoder;
import net.caltano.nullcordx.protocol.packets.exceptions.FastCorruptedFrameException;
import net.md_5.bungee.protocol.packet.KeepAlive;

import org.junit.jupiter.api.Test;

/**
 * The frame handlers of a client channel: the VarInt frame decoder inbound, and outbound the
 * pre-encoded packet encoder inside the length prepender and the packet encoder.
 */
class FramePipelineTest {

    /**
     * Bytes vary with the seed, so two frames built from different seeds never match by chance.
     * The (byte) cast wraps past 127.
     */
    private static byte[] payload(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    /**
     * Uses the prepender's static encode, so the test frames carry the same VarInt length prefix
     * the outbound pipeline writes. A 300-byte body needs a two-byte prefix, a 5-byte one needs
     * one byte.
     */
    private static ByteBuf frame(byte[] body) {
        ByteBuf out = Unpooled.buffer();
        Varint21LengthFieldPrepender.encode(Unpooled.wrappedBuffer(body), out);
        return out;
    }

    /**
     * The buffer is released even if the copy throws, so a failed assertion does not also leak it.
     */
    private static byte[] readAndRelease(ByteBuf buf) {
        try {
            return ByteBufUtil.getBytes(buf);
        } finally {
            buf.release();
        }
    }

    @Test
    void framesSplitAcrossReadsAreJoinedAndBackToBackFramesSplit() {
        byte[] big = payload(300, 1);
        byte[] small = payload(5, 2);
        // 302 bytes for the big frame plus 6 for the small one: 308 bytes in all.
        ByteBuf wire = Unpooled.wrappedBuffer(frame(big), frame(small));
        EmbeddedChannel channel = new EmbeddedChannel(new Varint21FrameDecoder());

        // The first read ends inside the two-byte length prefix, the second inside the body.
        channel.writeInbound(wire.readRetainedSlice(1));
        assertNull(channel.readInbound());
        // After this write 151 of the first frame's 302 bytes have arrived, so nothing can be
        // emitted yet.
        channel.writeInbound(wire.readRetainedSlice(150));
        assertNull(channel.readInbound());
        // The remaining 157 bytes finish the first frame and carry the whole second one. Both must
        // come out of this one write, in order.
        channel.writeInbound(wire.readRetainedSlice(wire.readableBytes()));

        assertArrayEquals(big, readAndRelease(channel.readInbound()));
        assertArrayEquals(small, readAndRelease(channel.readInbound()));
        assertNull(channel.readInbound());
        // Each slice was retained on its own, so the wire buffer still holds its own reference.
        wire.release();
        channel.finishAndReleaseAll();
    }

    @Test
    void badLengthPrefixOrOversizedInputIsRefusedQuietly() {
        EmbeddedChannel tooLongPrefix = new EmbeddedChannel(new Varint21FrameDecoder());
        // A length that needs more than three VarInt bytes.
        assertThrows(FastCorruptedFrameException.class,
                () -> tooLongPrefix.writeInbound(Unpooled.wrappedBuffer(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F})));

        EmbeddedChannel oversized = new EmbeddedChannel(new Varint21FrameDecoder());
        // One byte over the configured limit, so the input is refused before any frame is read.
        ByteBuf flood = Unpooled.buffer().writeZero(ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.MAX_READABLE_BYTES + 1);
        assertThrows(FastCorruptedFrameException.class, () -> oversized.writeInbound(flood));

        EmbeddedChannel zeroLengthFrames = new EmbeddedChannel(new Varint21FrameDecoder());
        // Each call that yields no frame counts; past the limit the connection is refused.
        byte[] emptyFrame = {(byte) 0x80, 0x00};
        // The array is length 0 written in two bytes: the first has the continuation bit set, the
        // second ends the VarInt. Exactly limit such writes pass, and the next one throws.
        int limit = ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.MAX_BUFFER_DECODER_LENGTH;
        for (int i = 0; i < limit; i++) {
            zeroLengthFrames.writeInbound(Unpooled.wrappedBuffer(emptyFrame));
        }
        assertThrows(FastCorruptedFrameException.class, () -> zeroLengthFrames.writeInbound(Unpooled.wrappedBuffer(emptyFrame)));
    }

    @Test
    void cachedPacketsPassTheEncodersUntouchedAndMatchALiveEncode() {
        int version = ProtocolConstants.MINECRAFT_1_20_3;
        // The reference bytes come from a normal encode of the same packet, at the same version,
        // through the same handlers.
        EmbeddedChannel live = new EmbeddedChannel(new ReadyByteBufEncoder(), new Varint21LengthFieldPrepender(),
                new MinecraftEncoder(Protocol.GAME, true, version));
        live.writeOutbound(new KeepAlive(5L));
        byte[] expected = readAndRelease(live.readOutbound());

        CachedPacket cached = CachedPacket.create(new KeepAlive(5L), Protocol.GAME, -1, List.of(version));
        EmbeddedChannel channel = new EmbeddedChannel(new ReadyByteBufEncoder(), new Varint21LengthFieldPrepender(),
                new MinecraftEncoder(Protocol.GAME, true, version));
        cached.writeAndFlushPacket(channel, version);

        // The pre-framed bytes are neither encoded nor framed again on their way out.
        assertArrayEquals(expected, readAndRelease(channel.readOutbound()));
        // Exactly one frame goes out. A second frame would mean the bytes were framed or written
        // twice.
        assertNull(channel.readOutbound());
        cached.release();
        live.finishAndReleaseAll();
        channel.finishAndReleaseAll();
    }
}
