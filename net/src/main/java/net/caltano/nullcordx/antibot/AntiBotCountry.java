/*
 * Decides whether a connecting address belongs to a blocked country, using a MaxMind GeoIP2
 * database kept on disk and loaded into memory. onLoad reads the configured country codes and
 * ignore list, downloads the database when it is missing or older than 14 days, and then opens a
 * reader and a lookup cache whose entries last 15 minutes. isBlacklistedCountry consults the
 * ignore list, the cache and the reader in that order. checkCountry then applies either whitelist
 * or blacklist rules to the configured countries. onUnload closes the reader, which makes
 * isEnabled report false.
 */
package net.caltano.nullcordx.antibot;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.caffeine.cache.Cache;
import net.caltano.nullcordx.libs.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.maxmind.db.CHMCache;
import net.caltano.nullcordx.libs.maxmind.db.Reader;
import net.caltano.nullcordx.libs.maxmind.geoip2.DatabaseReader;
import net.caltano.nullcordx.utils.InetAddressSet;
import net.caltano.nullcordx.utils.InetSocketUtil;

public class AntiBotCountry extends ManagerComponent {
    /**
     * Holds the country codes from the config in lower case. checkCountry compares them against
     * the lower-cased ISO codes that lookups return.
     */
    private final Set<String> countries = new HashSet<>();
    private InetAddressSet ignoredIps = new InetAddressSet();
    private Cache<InetAddress, String> cached = null;
    private DatabaseReader reader = null;

    public AntiBotCountry(NullCordXImpl nullCordX) {
        super(nullCordX, "AntiBotCountry");
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // A non-null reader means setup already succeeded. A failed load leaves reader null, so
        // the next load retries both the download and the build.
        if (reader != null) return;
        this.countries.clear();
        this.ignoredIps = new InetAddressSet();

        for (String country : AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.COUNTRIES) {
            this.countries.add(country.toLowerCase());
        }

        for (String address : AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.IGNORED_IPS) {
            InetAddress inetAddress = InetSocketUtil.getAddressSafe(address);

            if (inetAddress != null) {
                this.ignoredIps.add(inetAddress);
            }
        }

        try {
            long start = System.currentTimeMillis();
            File file = new File("NullCordX", "GeoIP.mmdb");

            // The age limit is TimeUnit.DAYS.toMillis(14), which is 1,209,600,000 ms since the
            // file was last modified.
            if (!file.exists() || System.currentTimeMillis() - file.lastModified() > TimeUnit.DAYS.toMillis(14)) {
                downloadDataBase(file);
            }

            // MEMORY mode reads the whole file into memory, and the CHMCache keeps up to 16384
            // decoded entries so repeated lookups skip decoding.
            this.reader = new DatabaseReader
                    .Builder(file)
                    .withCache(new CHMCache(16384))
                    .fileMode(Reader.FileMode.MEMORY)
                    .build();

            this.cached = Caffeine
                    .newBuilder()
                    .initialCapacity(1000)
                    .expireAfterWrite(15, TimeUnit.MINUTES)
                    .build();

            long end = System.currentTimeMillis();

            this.nullCordX.getLogger().log(Level.INFO, "GeoIp database successfully loaded in " + (end - start) + " ms.");
        } catch (Exception e) {
            // Any failure, including a download error, leaves reader null. isEnabled then stays
            // false, so no address is blocked by country.
            this.nullCordX.getLogger().log(Level.SEVERE, "Failed to load geoIP database: " + e.getMessage());

            if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) e.printStackTrace();
        }
    }

    @Override
    protected void onUnload() {
        if (this.reader == null) return;

        try {
            this.reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The lookup cache is emptied but stays allocated. It is the null reader that turns the
        // check off through isEnabled.
        this.reader = null;

        if (this.cached != null) {
            this.cached.invalidateAll();
        }
    }

    public boolean isEnabled() {
        if (this.reader == null) return false;

        if (AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.MODE == -1) return false;
        // && binds tighter than ||, so this reads as MODE == 1, or MODE == 0 while under attack.
        return AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.MODE == 1 || AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.MODE == 0 && this.nullCordX.isUnderBotAttack();
    }

    /**
     * Wildcard and loopback addresses are never blocked. If a lookup throws or finds no ISO code,
     * the method returns true, so an unknown origin is treated as blocked. Only codes that were
     * actually found are cached.
     */
    public boolean isBlacklistedCountry(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            return false;
        }

        if (this.ignoredIps.contains(address)) return false;
        if (this.cached == null) return false;
        String country = this.cached.getIfPresent(address);

        if (country != null) {
            return checkCountry(country);
        }

        try {
            country = this.reader.country(address).getCountry().getIsoCode();
        } catch (Exception e) {
            return true;
        }

        if (country == null) return true;

        this.cached.put(address, country);

        return checkCountry(country);
    }

    private boolean checkCountry(String country) {
        // With WHITELIST set, the list names the allowed countries. For example, with the
        // countries {de}, "US" is blocked and "DE" passes. Without WHITELIST, the list names the
        // blocked countries instead.
        if (AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.WHITELIST) {
            return !this.countries.contains(country.toLowerCase());
        } else {
            return this.countries.contains(country.toLowerCase());
        }
    }

    private void downloadDataBase(File out) throws Exception {
        // The license key is put into the URL template. The file part of the URL then decides
        // whether the body is a raw .mmdb file or a tar.gz archive to unpack.
        URL downloadUrl = new URL(AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.DATABASE_DOWNLOAD_URL.replace(
                "%license_key%",
                AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.LICENSE_KEY
        ));

        URLConnection conn = downloadUrl.openConnection();

        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);

        try (InputStream input = conn.getInputStream()) {
            if (downloadUrl.getFile().endsWith(".mmdb")) {
                saveToFile(input, out);
            } else if (downloadUrl.getFile().endsWith("tar.gz")) {

                try (GZIPInputStream gzipIn = new GZIPInputStream(input); TarInputStream tarIn = new TarInputStream(gzipIn)) {
                    TarEntry entry;

                    while ((entry = tarIn.getNextEntry()) != null) {
                        // Each entry whose name ends in mmdb is written to the same target, so if
                        // there are several, the last one is the one kept.
                        if (entry.getName().endsWith("mmdb")) {
                            saveToFile(tarIn, out);
                        }
                    }
                }
            } else throw new IOException("File type is not supported ");
        }
    }

    private void saveToFile(InputStream stream, File out) throws IOException {
        // The data is written to a .tmp file next to the target and then moved over it. An
        // exception during the copy therefore never replaces an existing database.
        File tmp = new File(out.getPath() + ".tmp");

        try (FileOutputStream fis = new FileOutputStream(tmp, false)) {
            byte[] buffer = new byte[2048];
            int count;

            while ((count = stream.read(buffer, 0, 2048)) != -1) {
                // Interruption deletes the partial file and returns normally. The reader build in
                // onLoad then uses the previous file, or fails and logs if there is none.
                if (Thread.interrupted()) {
                    fis.close();
                    tmp.delete();

                    return;
                }

                fis.write(buffer, 0, count);
            }
        }

        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Runs pending expiry maintenance on the lookup cache. It does nothing before the first
     * successful load.
     */
    public void cleanUP() {
        if (this.cached == null) return;
        this.cached.cleanUp();
    }
}
