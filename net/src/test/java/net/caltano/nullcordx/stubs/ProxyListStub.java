package net.caltano.nullcordx.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test stand-in for a proxy-list URL, on loopback: GET /blocklist.txt answers the lines the test
 * gave, one per line, as plain text.
 */
public final class ProxyListStub implements AutoCloseable {

    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();

    public ProxyListStub(List<String> lines) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/blocklist.txt", exchange -> {
            // Counted on every request, whatever its method; the context also matches longer paths
            // starting with /blocklist.txt.
            requests.incrementAndGet();
            // Joined without a trailing newline; an empty list gives a zero-length body, which
            // HttpServer sends chunked.
            byte[] body = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/blocklist.txt";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
