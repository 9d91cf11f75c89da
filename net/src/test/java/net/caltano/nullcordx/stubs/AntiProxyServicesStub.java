package net.caltano.nullcordx.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test stand-in for the anti-proxy look-up services, on loopback. Each answers in its service's
 * reply format from the address the request asks about and the listings the test gave; an address
 * with no listing is residential. A request with another key is refused as its service would.
 * <ul>
 * <li>custom (plain http, any port): GET /custom?ip=A -> "A: vpn" or "A: clean"</li>
 * <li>proxycheck.io: GET /v2/A?key=K&vpn=V&risk=1 -> {"status":"ok","A":{"proxy","type","risk"}}</li>
 * <li>v2.api.iphub.info: GET /ip/A, header X-Key: K -> {"ip":"A","block":0|1}</li>
 * <li>vpnapi.io: GET /api/A?key=K -> {"ip":"A","security":{"vpn","proxy","tor","relay"}}</li>
 * </ul>
 * The last three are https on 127.0.0.1:443 (the code's fixed host names reach it through the
 * JVM's jdk.net.hosts.file, see src/test/resources/stubs/hosts) with the certificate in
 * src/test/resources/stubs/services.p12, made by: keytool -genkeypair -alias services -keyalg EC
 * -validity 36500 -ext "SAN=dns:proxycheck.io,dns:v2.api.iphub.info,dns:vpnapi.io" -storetype
 * PKCS12 -keystore services.p12 -storepass changeit.
 */
public final class AntiProxyServicesStub implements AutoCloseable {

    /**
     * risk shows only in proxycheck replies; relay counts for iphub and vpnapi only.
     */
    public record Listing(boolean vpn, boolean proxy, boolean tor, boolean relay, int risk) {
    }

    /**
     * The answer for an address with no listing and for a request with no ip.
     */
    private static final Listing RESIDENTIAL = new Listing(false, false, false, false, 0);
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String key;
    /**
     * Concurrent, since list runs on the test thread while the server threads read.
     */
    private final Map<String, Listing> listings = new ConcurrentHashMap<>();
    private final HttpServer http;
    private HttpsServer https;

    public AntiProxyServicesStub(String key) throws IOException {
        this.key = key;
        // Port 0 picks a free port, which customUrl reports; backlog 0 means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/custom", exchange -> {
            String ip = MaxMindDownloadStub.query(exchange.getRequestURI()).get("ip");
            // This service takes the key as the whole Authorization value, with no scheme before
            // it.
            if (!key.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "unauthorized");
                return;
            }
            Listing listing = listing(ip);
            // Only vpn or proxy make the reply "vpn"; tor or relay alone read "clean".
            reply(exchange, 200, ip + ": " + (listing.vpn() || listing.proxy() ? "vpn" : "clean"));
        });
        http.start();
    }

    public void list(String ip, Listing listing) {
        listings.put(ip, listing);
    }

    public String customUrl() {
        // %ip% is left for the caller to replace with the address asked about.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/custom?ip=%ip%";
    }

    /**
     * Starts the https side on 127.0.0.1:443 and points the JVM's trust store at its certificate.
     * Returns false when port 443 cannot be bound (not allowed to this user).
     */
    public boolean startHttps(File workDir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AntiProxyServicesStub.class.getResourceAsStream("/stubs/services.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store that holds only the certificate, not the private
        // key.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("services", keyStore.getCertificate("services"));
        File trustFile = new File(workDir, "services-trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, PASSWORD);
        }
        // These properties are read when the default SSL context is first built; a context made
        // earlier in this JVM may keep its old trust store.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the defaults; only the server key is
        // supplied.
        context.init(keyManagers.getKeyManagers(), null, null);
        try {
            // Binding 443 usually needs extra rights; on failure https stays null, so close skips
            // it.
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (IOException e) {
            return false;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::answerFixedHostService);
        https.start();
        return true;
    }

    private void answerFixedHostService(HttpExchange exchange) throws IOException {
        // All three services share one listener and are told apart by the Host header; startsWith
        // also accepts a port after the name.
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = MaxMindDownloadStub.query(exchange.getRequestURI());
        String ip = path.substring(path.lastIndexOf('/') + 1);
        Listing listing = listing(ip);
        JsonObject answer = new JsonObject();
        if (host.startsWith("proxycheck.io") && path.startsWith("/v2/")) {
            // proxycheck refuses a wrong key with status 200 and "denied" in the body, where iphub
            // and vpnapi answer 403.
            if (!key.equals(query.get("key"))) {
                answer.addProperty("status", "denied");
                answer.addProperty("message", "Invalid API key.");
            } else {
                JsonObject entry = new JsonObject();
                // vpn, proxy and tor count as a proxy here, but not relay; iphub below counts
                // relay too.
                entry.addProperty("proxy", listing.vpn() || listing.proxy() || listing.tor() ? "yes" : "no");
                // type and risk are added only when the request sets vpn=1 or risk=1.
                if ("1".equals(query.get("vpn")) && listing.vpn()) entry.addProperty("type", "VPN");
                if ("1".equals(query.get("risk"))) entry.addProperty("risk", listing.risk());
                answer.addProperty("status", "ok");
                answer.add(ip, entry);
            }
        } else if (host.startsWith("v2.api.iphub.info") && path.startsWith("/ip/")) {
            if (!key.equals(exchange.getRequestHeaders().getFirst("X-Key"))) {
                reply(exchange, 403, "{\"error\":\"Invalid API key\"}");
                return;
            }
            answer.addProperty("ip", ip);
            answer.addProperty("block", listing.vpn() || listing.proxy() || listing.tor() || listing.relay() ? 1 : 0);
        } else if (host.startsWith("vpnapi.io") && path.startsWith("/api/")) {
            if (!key.equals(query.get("key"))) {
                reply(exchange, 403, "{\"message\":\"Invalid API key\"}");
                return;
            }
            JsonObject security = new JsonObject();
            security.addProperty("vpn", listing.vpn());
            security.addProperty("proxy", listing.proxy());
            security.addProperty("tor", listing.tor());
            security.addProperty("relay", listing.relay());
            answer.addProperty("ip", ip);
            answer.add("security", security);
        } else {
            reply(exchange, 404, "not found");
            return;
        }
        reply(exchange, 200, answer.toString());
    }

    private Listing listing(String ip) {
        // A null ip is handled first, since ConcurrentHashMap rejects null keys.
        return ip == null ? RESIDENTIAL : listings.getOrDefault(ip, RESIDENTIAL);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string length, so non-ASCII bodies are
        // framed right.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        http.stop(0);
        if (https != null) https.stop(0);
    }
}
