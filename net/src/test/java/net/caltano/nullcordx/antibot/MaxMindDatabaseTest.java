package net.caltano.nullcordx.antibot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.caltano.nullcordx.antibot.maxmind.connections.DefaultMaxMindConnection;
import net.caltano.nullcordx.stubs.MaxMindDownloadStub;
import net.caltano.nullcordx.stubs.TinyMmdb;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaxMindDatabaseTest {

    private static final Logger LOGGER = Logger.getLogger("MaxMindDatabaseTest");

    @TempDir
    Path dir;

    @Test
    void downloadsUnpacksAndReadsCountryAndAsnDatabases() throws Exception {
        try (MaxMindDownloadStub stub = new MaxMindDownloadStub("key-1")) {
            stub.edition("GeoLite2-Country", TinyMmdb.write("GeoLite2-Country",
                    Map.of("country", Map.of("iso_code", "US")), Map.of("country", Map.of("iso_code", "DE"))));
            stub.edition("GeoLite2-ASN", TinyMmdb.write("GeoLite2-ASN",
                    Map.of("autonomous_system_number", 15169L), Map.of("autonomous_system_number", 64500L)));

            MaxMindDatabase country = new MaxMindDatabase("Country", 3,
                    new DefaultMaxMindConnection(stub.url("GeoLite2-Country"), "key-1", 5000), dir.resolve("GeoIP-country.mmdb").toFile(), LOGGER);
            MaxMindDatabase asn = new MaxMindDatabase("ASN", 3,
                    new DefaultMaxMindConnection(stub.url("GeoLite2-ASN"), "key-1", 5000), dir.resolve("GeoIP-asn.mmdb").toFile(), LOGGER);
            country.reloadDatabase();
            asn.reloadDatabase();

            assertEquals("US", country.getCountryISO(InetAddress.getByName("10.1.2.3")));
            assertEquals("DE", country.getCountryISO(InetAddress.getByName("200.1.2.3")));
            assertEquals(15169L, asn.getASN(InetAddress.getByName("10.1.2.3")));
            assertEquals(64500L, asn.getASN(InetAddress.getByName("200.1.2.3")));
            // The wrong kind of database answers nothing.
            assertNull(asn.getCountryISO(InetAddress.getByName("10.1.2.3")));

            // A fresh file is not downloaded again.
            country.reloadDatabase();
            assertEquals(2, stub.downloads.get());
            country.closeReader();
            asn.closeReader();
        }
    }

    @Test
    void failedDownloadKeepsTheCachedDatabase() throws Exception {
        File file = dir.resolve("GeoIP-country.mmdb").toFile();
        try (MaxMindDownloadStub stub = new MaxMindDownloadStub("key-1")) {
            stub.edition("GeoLite2-Country", TinyMmdb.write("GeoLite2-Country",
                    Map.of("country", Map.of("iso_code", "US")), Map.of("country", Map.of("iso_code", "DE"))));
            new MaxMindDatabase("Country", 3, new DefaultMaxMindConnection(stub.url("GeoLite2-Country"), "key-1", 5000), file, LOGGER)
                    .reloadDatabase();
            file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));

            MaxMindDatabase outOfDate = new MaxMindDatabase("Country", 3,
                    new DefaultMaxMindConnection(stub.url("GeoLite2-Country"), "revoked-key", 5000), file, LOGGER);
            outOfDate.reloadDatabase();

            assertEquals(1, stub.downloads.get());
            assertEquals("DE", outOfDate.getCountryISO(InetAddress.getByName("200.1.2.3")));
            outOfDate.closeReader();

            // A download that breaks off midway, in a database larger than the archive's first
            // 10 KB block, leaves the cached file whole.
            Random random = new Random(1);
            List<String> padding = new ArrayList<>();
            for (int i = 0; i < 250; i++) {
                padding.add(random.ints(200, 'a', 'z' + 1).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
            }
            stub.edition("GeoLite2-Country", TinyMmdb.write("GeoLite2-Country",
                    Map.of("country", Map.of("iso_code", "US")), Map.of("country", Map.of("iso_code", "DE"), "padding", padding)));
            stub.truncate("GeoLite2-Country");
            MaxMindDatabase brokenOff = new MaxMindDatabase("Country", 3,
                    new DefaultMaxMindConnection(stub.url("GeoLite2-Country"), "key-1", 5000), file, LOGGER);
            brokenOff.reloadDatabase();
            assertEquals(2, stub.downloads.get());
            assertEquals("DE", brokenOff.getCountryISO(InetAddress.getByName("200.1.2.3")));
            brokenOff.closeReader();
        }
    }
}
