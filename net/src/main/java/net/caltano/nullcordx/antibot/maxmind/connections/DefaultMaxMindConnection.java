/*
 * Downloads the database from a configured URL. On every call, each %license_key% placeholder is
 * replaced with the license key, and the result is fetched with a plain GET through HttpUtils
 * using the configured timeout. A URL that is not a valid URI makes URI.create throw
 * IllegalArgumentException.
 */
package net.caltano.nullcordx.antibot.maxmind.connections;

import java.io.IOException;
import java.net.URI;

import net.caltano.nullcordx.utils.HttpUtils;

import org.apache.http.client.methods.HttpGet;

public class DefaultMaxMindConnection implements MaxMindConnection {

    private final String url;
    private final String licenseKey;
    private final int connectionTimeout;

    @Override
    public HttpUtils.HttpByteArrayInputStream openConnection() throws IOException {
        final URI uri = URI.create(url.replace("%license_key%", licenseKey));
        final HttpGet httpGet = new HttpGet(uri);
        return HttpUtils.makeRequest(httpGet, this.connectionTimeout);
    }

    public DefaultMaxMindConnection(String url, String licenseKey, int connectionTimeout) {
        this.url = url;
        this.licenseKey = licenseKey;
        this.connectionTimeout = connectionTimeout;
    }
}
