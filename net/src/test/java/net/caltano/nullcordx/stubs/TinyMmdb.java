package net.caltano.nullcordx.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.caltano.nullcordx.libs.ice.tar.TarEntry;
import net.caltano.nullcordx.libs.ice.tar.TarOutputStream;

/**
 * Test helper: writes a minimal IPv4 MaxMind DB (one search node splitting on the first address
 * bit: 0.0.0.0/1 gets lowHalf, 128.0.0.0/1 gets highHalf), and packs it as the tar.gz a download
 * serves. Values: String, Integer (uint16), Long (uint32), BigInteger (uint64), List, Map.
 */
public final class TinyMmdb {

    public static byte[] write(String databaseType, Map<String, Object> lowHalf, Map<String, Object> highHalf) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        encode(data, lowHalf);
        int highOffset = data.size();
        encode(data, highHalf);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nodeCount = 1;
        // A record above node_count points into the data section at value - node_count - 16: with
        // one node, 17 points at lowHalf at offset 0 and 17 + highOffset at highHalf.
        writeRecord(out, nodeCount + 16);
        writeRecord(out, nodeCount + 16 + highOffset);
        // The 16 zero bytes between the search tree and the data section, which the 16 above
        // skips.
        out.writeBytes(new byte[16]);
        out.writeBytes(data.toByteArray());
        // Readers find the metadata by searching for this marker, so it must come right before the
        // metadata map.
        out.writeBytes(new byte[]{(byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
        out.writeBytes("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("node_count", (long) nodeCount);
        // Must match the three bytes per record that writeRecord writes.
        metadata.put("record_size", 24);
        metadata.put("ip_version", 4);
        metadata.put("database_type", databaseType);
        metadata.put("languages", List.of("en"));
        metadata.put("binary_format_major_version", 2);
        metadata.put("binary_format_minor_version", 0);
        // build_epoch is a uint64, hence BigInteger; node_count above is a uint32, hence long.
        metadata.put("build_epoch", BigInteger.valueOf(System.currentTimeMillis() / 1000));
        metadata.put("description", Map.of("en", "test"));
        encode(out, metadata);
        return out.toByteArray();
    }

    public static byte[] tarGz(String entryName, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are read only after the try
        // block.
        try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes))) {
            TarEntry entry = new TarEntry(entryName);
            entry.setSize(content.length);
            tar.putNextEntry(entry);
            tar.write(content);
            tar.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void writeRecord(ByteArrayOutputStream out, int value) {
        // write(int) keeps the low eight bits, so these are the 24 bits, high byte first; values
        // of 2^24 or more lose their top bits.
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void encode(ByteArrayOutputStream out, Object value) {
        if (value instanceof String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            control(out, 2, bytes.length);
            out.writeBytes(bytes);
        } else if (value instanceof Integer i) {
            unsigned(out, 5, BigInteger.valueOf(i));
        } else if (value instanceof Long l) {
            unsigned(out, 6, BigInteger.valueOf(l));
        } else if (value instanceof BigInteger b) {
            unsigned(out, 9, b);
        } else if (value instanceof List<?> list) {
            control(out, 11, list.size());
            list.forEach(item -> encode(out, item));
        } else if (value instanceof Map<?, ?> map) {
            control(out, 7, map.size());
            map.forEach((k, v) -> {
                encode(out, k);
                encode(out, v);
            });
        } else {
            throw new IllegalArgumentException("Unsupported value " + value);
        }
    }

    private static void unsigned(ByteArrayOutputStream out, int type, BigInteger value) {
        // toByteArray adds a sign byte when the top bit is set: 200 gives 00 C8 and is written as
        // the single byte C8. Zero is written with size 0 and no bytes.
        byte[] bytes = value.signum() == 0 ? new byte[0] : value.toByteArray();
        int skip = bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
        control(out, type, bytes.length - skip);
        out.write(bytes, skip, bytes.length - skip);
    }

    // Control byte: type in the top three bits (0 for extended types, whose number less 7 follows),
    // size in the low five bits (29 means one more byte holds size - 29).
    private static void control(ByteArrayOutputStream out, int type, int size) {
        int sizeBits = size < 29 ? size : 29;
        // Example: an 8-byte uint64 (type 9) writes 0x08, then 0x02.
        out.write((type <= 7 ? type << 5 : 0) | sizeBits);
        if (type > 7) {
            out.write(type - 7);
        }
        // Sizes above 284 don't fit this one extra byte.
        if (size >= 29) {
            out.write(size - 29);
        }
    }

    private TinyMmdb() {
    }
}
