package net.caltano.nullcordx.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test stand-in for the MaxMind download endpoint, on loopback: GET
 * /app/geoip_download?edition_id=E&license_key=K&suffix=tar.gz answers the tar.gz of the database
 * the test registered for edition E, 401 for another key, 404 for an unknown edition.
 */
public final class MaxMindDownloadStub implements AutoCloseable {

    private final HttpServer server;
    private final String licenseKey;
    private final Map<String, byte[]> editions = new HashMap<>();
    public final AtomicInteger downloads = new AtomicInteger();

    public MaxMindDownloadStub(String licenseKey) throws IOException {
        this.licenseKey = licenseKey;
        // Port 0 lets the system pick a free port, so several stubs can run at once; url() reads
        // the port back.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/geoip_download", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI());
            byte[] body;
            int code;
            // The key is checked first: a wrong or missing key answers 401 even for an unknown
            // edition.
            if (!licenseKey.equals(query.get("license_key"))) {
                code = 401;
                body = "Invalid license key".getBytes(StandardCharsets.UTF_8);
            } else if (!editions.containsKey(query.get("edition_id")) || !"tar.gz".equals(query.get("suffix"))) {
                // A missing edition_id, or any suffix but tar.gz, also lands here.
                code = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            } else {
                code = 200;
                body = editions.get(query.get("edition_id"));
                // Counts only archives actually served, not refused requests.
                downloads.incrementAndGet();
            }
            // With a body length of 0 HttpServer would switch to chunked encoding, so every body
            // sent here has at least one byte.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Registers the MMDB served for an edition, packed as EDITION_date/EDITION.mmdb in a tar.gz. */
    public void edition(String editionId, byte[] mmdb) throws Exception {
        // Packed once at registration, so truncate cuts the gzip bytes, not the database.
        editions.put(editionId, TinyMmdb.tarGz(editionId + "_20240101/" + editionId + ".mmdb", mmdb));
    }

    /** Serves only the first half of an edition's archive, as a download that breaks off. */
    public void truncate(String editionId) {
        // An edition that was never registered is left alone; a cut gzip stream ends before its
        // trailer.
        editions.computeIfPresent(editionId, (id, archive) -> Arrays.copyOf(archive, archive.length / 2));
    }

    /** The download URL in the settings' form, with %license_key% left for the code to fill. */
    public String url(String editionId) {
        return "http://127.0.0.1:" + server.getAddress().getPort()
                + "/app/geoip_download?edition_id=" + editionId + "&license_key=%license_key%&suffix=tar.gz";
    }

    /**
     * No percent-decoding. A pair with no '=' or an empty name is dropped, and a repeated name
     * keeps its last value: "a=1&b&=2&a=3" gives {a=3}.
     */
    static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getRawQuery() == null) return values;
        for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return values;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
