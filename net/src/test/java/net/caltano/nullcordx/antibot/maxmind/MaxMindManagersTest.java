package net.caltano.nullcordx.antibot.maxmind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.TestNullCordX;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;
import net.caltano.nullcordx.api.antibot.maxmind.asnlimiter.ASNResultData;
import net.caltano.nullcordx.api.antibot.maxmind.countrylimiter.CountryResultData;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.stubs.MaxMindDownloadStub;
import net.caltano.nullcordx.stubs.TinyMmdb;

import org.junit.jupiter.api.Test;

class MaxMindManagersTest {

    @Test
    void blockedCountryAndAsnAreFoundInTheDownloadedDatabases() throws Exception {
        // A first start: no cache folder yet.
        if (Files.exists(Path.of("NullCordX", "cache"))) {
            try (Stream<Path> files = Files.walk(Path.of("NullCordX", "cache"))) {
                // Reverse order visits files before the folders holding them, because File.delete
                // leaves a folder that still has entries.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        try (MaxMindDownloadStub stub = new MaxMindDownloadStub("test-key")) {
            stub.edition("GeoLite2-Country", TinyMmdb.write("GeoLite2-Country",
                    Map.of("country", Map.of("iso_code", "US")), Map.of("country", Map.of("iso_code", "DE"))));
            stub.edition("GeoLite2-ASN", TinyMmdb.write("GeoLite2-ASN",
                    Map.of("autonomous_system_number", 64500L), Map.of("autonomous_system_number", 15169L)));
            NullCordXImpl nullCordX = TestNullCordX.create();
            AntibotSettings.ANTIBOT.COUNTRY_LIMITER_CHECK country = AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK;
            // With this off, the stub URL is the one fetched, which the download count at the end
            // checks.
            country.API_URL.USE_CALTANO_DATABASE = false;
            country.API_URL.DATABASE_DOWNLOAD_URL = stub.url("GeoLite2-Country");
            country.API_URL.LICENSE_KEY = "test-key";
            AntibotSettings.ANTIBOT.ASN_LIMITER_CHECK asn = AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK;
            asn.API_URL.USE_CALTANO_DATABASE = false;
            asn.API_URL.DATABASE_DOWNLOAD_URL = stub.url("GeoLite2-ASN");
            asn.API_URL.LICENSE_KEY = "test-key";
            // The default lists: countries ES, EN, US allowed; ASNs 16276, 24940, 15169, 32934 blocked.
            AntibotSettings.IMP.ANTIBOT.MODES.JAVA.ON_ATTACK = List.of("country", "asn");
            ForkJoinPool pool = ForkJoinPool.commonPool();
            nullCordX.getCheckingFactories().load(pool);
            AntiCountryManagerImpl countries = nullCordX.getAntiCountryManager();
            AntiASNManagerImpl asns = nullCordX.getAntiASNManager();
            countries.load(pool);
            asns.load(pool);

            InetAddress home = InetAddress.getByName("10.1.2.3");
            InetAddress abroad = InetAddress.getByName("200.1.2.3");
            CountryResultData homeCountry = countries.lookup(home).getCachedResult();
            assertEquals(MaxMindResult.SUCCESSFULLY, homeCountry.getResult());
            assertFalse(countries.isBlacklistedCountryISO(homeCountry.getCountryISO()));
            assertTrue(countries.isBlacklistedCountryISO(countries.lookup(abroad).getCachedResult().getCountryISO()));

            ASNResultData homeAsn = asns.lookup(home).getCachedResult();
            assertEquals(64500L, homeAsn.getAsn());
            assertFalse(asns.isBlacklistedASN(homeAsn.getAsn()));
            assertTrue(asns.isBlacklistedASN(asns.lookup(abroad).getCachedResult().getAsn()));
            // Two editions, one download each: the lookups read the loaded databases and never
            // fetch again.
            assertEquals(2, stub.downloads.get());
            countries.unload();
            asns.unload();
        }
    }
}
