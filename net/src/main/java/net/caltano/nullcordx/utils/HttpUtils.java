/*
 * Thin HTTP helpers. makeRequest runs an Apache HttpClient request and returns the whole body in
 * memory along with its status code. getInputStream returns a readable stream from a
 * URLConnection, including for error responses.
 */
package net.caltano.nullcordx.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public final class HttpUtils {
    private static final int DEFAULT_TIMEOUT = 10_000;

    public static HttpByteArrayInputStream makeRequest(HttpUriRequest request) throws IOException {
        // The default of 10,000 ms applies to the connect, connection-request and socket timeouts
        // alike.
        return makeRequest(request, DEFAULT_TIMEOUT);
    }

    public static HttpByteArrayInputStream makeRequest(HttpUriRequest request, int timeout) throws IOException {
        // A new client is created per call, and try-with-resources closes it together with the
        // response. The body is copied out before that, so the returned stream stays usable
        // afterwards.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectTimeout(timeout)
                                .setConnectionRequestTimeout(timeout)
                                .setSocketTimeout(timeout)
                                .build()
                )
                .build();
             CloseableHttpResponse response = httpClient.execute(request)
        ) {
            // The status code is stored rather than checked, so callers also receive 4xx and 5xx
            // bodies.
            return new HttpByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()), response.getStatusLine().getStatusCode());
        }
    }

    public static InputStream getInputStream(URLConnection urlConnection) throws IOException {
        InputStream inputStream = null;
        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            // getErrorStream is null unless the server answered with an error and sent a body.
            // Trying it first avoids getInputStream throwing on error statuses.
            inputStream = httpURLConnection.getErrorStream();
        }

        if (inputStream == null) {
            inputStream = urlConnection.getInputStream();
        }

        return inputStream;
    }

    private HttpUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static class HttpByteArrayInputStream extends ByteArrayInputStream {
        @Getter
        private final byte[] originalBuf;
        @Getter
        private final int code;

        public HttpByteArrayInputStream(byte[] buf, int code) {
            super(buf);
            // Kept so getTextResponse can decode the full body however much of the stream has
            // already been read.
            this.originalBuf = buf;
            this.code = code;
        }

        public String getTextResponse() {
            return new String(originalBuf, StandardCharsets.UTF_8);
        }
    }
}
