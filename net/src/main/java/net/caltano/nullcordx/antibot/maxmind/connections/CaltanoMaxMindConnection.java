/*
 * Opens the database download against a fixed HTTP endpoint. It sends the constructor's type as
 * the "type" parameter, and the country manager passes "country". The request goes through
 * NullCordXImpl's shared request helper with the configured connection timeout.
 */
package net.caltano.nullcordx.antibot.maxmind.connections;

import java.io.IOException;
import java.net.URI;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.utils.HttpUtils;

import org.apache.http.message.BasicNameValuePair;

public class CaltanoMaxMindConnection implements MaxMindConnection {

    private static final URI API_ENTRYPOINT = URI.create("http://203.0.113.10:23446/api/maxmind/database");

    private final int connectionTimeout;
    private final String type;

    @Override
    public HttpUtils.HttpByteArrayInputStream openConnection() throws IOException {
        return NullCordXImpl.getBUF_UTIL().makeRequest(API_ENTRYPOINT, this.connectionTimeout, new BasicNameValuePair("type", this.type));
    }

    public CaltanoMaxMindConnection(int connectionTimeout, String type) {
        this.connectionTimeout = connectionTimeout;
        this.type = type;
    }
}
