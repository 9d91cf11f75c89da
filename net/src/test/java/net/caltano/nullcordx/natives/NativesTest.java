package net.caltano.nullcordx.natives;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Locale;
import java.util.Random;
import java.util.zip.DataFormatException;

import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.CompressorFactory;
import net.caltano.nullcordx.natives.compression.Decompressor;
import net.caltano.nullcordx.utils.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativesTest {

    // Half repeating, half random, so the codecs both match and store.
    private static byte[] sample() {
        // The fixed seed gives the same data every run. Even positions cycle 0 to 30, e.g. index 4
        // holds 4 and index 62 holds 0; odd positions are random.
        byte[] data = new byte[100_000];
        Random random = new Random(42);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 2 == 0 ? i % 31 : random.nextInt());
        }
        return data;
    }

    @ParameterizedTest
    @EnumSource(CompressionType.class)
    void eachTypeRoundTripsInZlibFormat(CompressionType type) throws Exception {
        // Every type is run; ZLIB is expected to come back as the Java factory.
        CompressorFactory factory = Natives.loadCompression(type);
        // The natives built for this machine load; the host's zlib library is not to be had.
        assertEquals(type == CompressionType.ZLIB ? "java" : type.name().toLowerCase(Locale.ROOT), factory.getName());

        byte[] data = sample();
        ByteBuf compressed = Unpooled.directBuffer();
        try (Compressor compressor = factory.createCompressor(6)) {
            compressor.deflate(Unpooled.directBuffer().writeBytes(data), compressed);
        }
        // Its own decompressor and the Java one both read it back.
        for (CompressorFactory reader : new CompressorFactory[]{factory, Natives.loadCompression(CompressionType.JAVA)}) {
            ByteBuf result = Unpooled.directBuffer();
            try (Decompressor decompressor = reader.createDecompressor()) {
                // duplicate() gives each pass its own reader index over the same bytes, so one
                // compressed buffer serves every reader.
                decompressor.inflate(compressed.duplicate(), result, data.length);
            }
            assertArrayEquals(data, ByteBufUtil.getBytes(result));
        }

        try (Decompressor decompressor = factory.createDecompressor()) {
            // Expecting one byte more than the stream holds must fail instead of returning short
            // output.
            assertThrows(DataFormatException.class, () -> decompressor.inflate(compressed.duplicate(), Unpooled.directBuffer(), data.length + 1));
            // The first 64 raw bytes are not a valid compressed stream.
            assertThrows(DataFormatException.class, () -> decompressor.inflate(Unpooled.directBuffer().writeBytes(data, 0, 64), Unpooled.directBuffer(), 64));
            // Data that inflates past the expected size stops before the output grows beyond it.
            ByteBuf bounded = Unpooled.directBuffer();
            // A limit of 1000 against 100,000 real bytes forces the overrun.
            assertThrows(DataFormatException.class, () -> decompressor.inflate(compressed.duplicate(), bounded, 1000));
            assertTrue(bounded.writerIndex() <= 1000);
        }
    }

    @Test
    void ioUtilsRoundTripsThroughTheCachedPacketType() throws Exception {
        byte[] data = sample();
        // A heap buffer: the native cached-packet type gets a direct copy of it.
        ByteBuf compressed = IOUtils.compress(Unpooled.wrappedBuffer(data));
        // getInt reads the first four bytes big-endian as the uncompressed length, 100000 here.
        assertEquals(data.length, compressed.getInt(0));
        assertArrayEquals(data, ByteBufUtil.getBytes(IOUtils.decompress(compressed)));
    }
}
