/*
 * Keeps one MaxMind GeoIP database file on disk and answers ASN and country lookups from an
 * in-memory reader built over that file. The file is downloaded as a gzipped tar archive through
 * the given connection whenever it is missing or older than the configured number of days.
 * reloadDatabase does the first load and falls back to whatever file already exists if downloading
 * fails. checkDatabase refreshes an already loaded reader. All lookups share the single `reader`
 * field, which is null until a load succeeds, and both lookup methods answer null in that state.
 */
package net.caltano.nullcordx.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import net.caltano.nullcordx.antibot.maxmind.connections.MaxMindConnection;
import net.caltano.nullcordx.libs.ice.tar.TarEntry;
import net.caltano.nullcordx.libs.ice.tar.TarInputStream;
import net.caltano.nullcordx.libs.maxmind.db.CHMCache;
import net.caltano.nullcordx.libs.maxmind.db.Reader;
import net.caltano.nullcordx.libs.maxmind.geoip2.DatabaseReader;
import net.caltano.nullcordx.utils.HttpUtils;

public class MaxMindDatabase {

    /**
     * Null before the first successful load, after closeReader, and after any failed attempt to
     * rebuild it; getASN and getCountryISO test it first.
     */
    private DatabaseReader reader = null;

    private final String name;
    /**
     * Maximum age of the file in days, compared against the file's last-modified time.
     */
    private final int maxDatabaseTime;
    private final MaxMindConnection maxMindConnection;
    private final File path;
    private final Logger logger;

    public Long getASN(final InetAddress address) {
        if (reader == null) return null;

        try {
            // Any exception from the lookup is swallowed and turned into a null result, the same
            // as having no reader.
            return reader.asn(address).getAutonomousSystemNumber();
        } catch (final Exception ignored) {
        }

        return null;
    }

    public String getCountryISO(final InetAddress address) {
        if (reader == null) return null;

        try {
            return reader.country(address).getCountry().getIsoCode();
        } catch (final Exception ignored) {
        }

        return null;
    }

    public void reloadDatabase() {
        final long start = System.currentTimeMillis();
        // The old reader is closed first, so lookups answer null for the whole duration of the
        // download and load.
        closeReader();

        try {
            logger.log(Level.INFO, "Loading " + name + " GeoIp database...");
            if (isDatabaseOutOfDate()) {
                logger.log(Level.INFO, name + " GeoIp database is out of date or is not exists! Downloading a new one...");
                downloadDataBase(path);
                logger.log(Level.INFO, name + " GeoIp database successfully downloaded.");
            }

            assignReader();
            final long end = System.currentTimeMillis();

            logger.log(Level.INFO, name + " GeoIp database successfully loaded in " + (end - start) + " ms.");
        } catch (final Exception e) {
            // If the download or load fails, an existing file at `path` is used even when it is
            // out of date; only a missing file leaves the reader null.
            logger.log(Level.SEVERE, "Failed to load " + name + " GeoIp database", e);
            try {
                logger.log(Level.WARNING, "Using the cached " + name + " GeoIp database...");
                if (path.exists()) {
                    assignReader();
                    return;
                }
                logger.log(Level.SEVERE, "Unable to load " + name + " GeoIp database. Cache is not found!");
            } catch (final Exception ex) {
                logger.log(Level.SEVERE, "Unable to load " + name + " GeoIp database", ex);
            }
        }
    }

    public void checkDatabase() {
        // Does nothing until a reader has been loaded, so it only refreshes and never performs the
        // first load.
        if (reader != null && isDatabaseOutOfDate()) {
            logger.log(Level.INFO, name + " GeoIp database is out of date or is not exists!");

            try {
                final long start = System.currentTimeMillis();

                logger.log(Level.INFO, "Starting to download a new one " + name + " GeoIp database...");
                // The old reader stays open and keeps answering during the download. If the
                // download throws, the reader is never closed and keeps serving the old data.
                downloadDataBase(path);
                logger.log(Level.INFO, name + " GeoIp database successfully downloaded.");
                closeReader();

                // If building the new reader fails here, the old one is already closed and
                // `reader` remains null until the next successful load.
                assignReader();
                final long end = System.currentTimeMillis();
                logger.log(Level.INFO, name + " GeoIp database successfully loaded in " + (end - start) + " ms.");
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Failed to load " + name + " GeoIp database", e);
            }
        }
    }

    private void assignReader() throws IOException {
        // The whole file is read into memory, and up to 16384 decoded records are cached.
        reader = new DatabaseReader.Builder(path)
                .withCache(new CHMCache(16384))
                .fileMode(Reader.FileMode.MEMORY).build();
    }

    public void closeReader() {
        if (reader != null) {
            try {
                logger.log(Level.INFO, "Closing " + name + " GeoIp database...");
                reader.close();

                logger.log(Level.INFO, name + " GeoIp database successfully closed.");
            } catch (final IOException e) {
                logger.log(Level.SEVERE, "Failed to close " + name + " GeoIp database", e);
            }
        }
        // Cleared even when close threw, so a half-closed reader is never reused.
        reader = null;
    }

    private boolean isDatabaseOutOfDate() {
        if (!path.exists()) return true;

        final long age = System.currentTimeMillis() - path.lastModified();
        // Worked example: with maxDatabaseTime 7 the limit is 604,800,000 ms, so a file last
        // modified 8 days ago counts as out of date.
        return age > TimeUnit.DAYS.toMillis(maxDatabaseTime);
    }

    private void downloadDataBase(final File out) throws Exception {
        try (final HttpUtils.HttpByteArrayInputStream inputStream = maxMindConnection.openConnection()) {
            final int code = inputStream.getCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 aborts, and the response text is included in the
                // exception message.
                throw new IOException("Expected response code 200 (HTTP_OK) but received: " + code + ": '" + inputStream.getTextResponse() + "'");
            }

            try (final TarInputStream tarIn = new TarInputStream(
                    new GZIPInputStream(new BufferedInputStream(inputStream))
            )) {
                TarEntry entry;

                while ((entry = tarIn.getNextEntry()) != null) {
                    // Only entries whose name ends in "mmdb" are written, all to the same target,
                    // so with several matches the last one wins.
                    if (entry.getName().endsWith("mmdb")) {
                        saveToFile(tarIn, out);
                    }
                }
            }
        }
    }

    private void saveToFile(final InputStream inputStream, final File file) throws IOException {
        // The cache folder may not exist yet on a first start.
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        // The copy goes to a temporary file beside the target, which is replaced only once the copy completes.
        final File temp = new File(file.getPath() + ".tmp");
        try (final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(temp, false))) {
            final byte[] buffer = new byte[2048];
            int n;
            while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
                // On interrupt the partial temp file is deleted and the method returns without
                // replacing the target file, and without an error.
                if (Thread.interrupted()) {
                    outputStream.close();
                    temp.delete();
                    return;
                }

                outputStream.write(buffer, 0, n);
            }
        } catch (final IOException e) {
            temp.delete();
            throw e;
        }
        // Reached only after a complete copy; any existing database file is overwritten.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public MaxMindDatabase(final String name,
                           final int maxDatabaseTime,
                           final MaxMindConnection maxMindConnection,
                           File path,
                           final Logger logger) {
        this.name = name;
        this.maxDatabaseTime = maxDatabaseTime;
        this.maxMindConnection = maxMindConnection;
        this.path = path;
        this.logger = logger;
    }
}
