/*
 * Source of a database download: each call opens one request and returns its response stream or
 * throws IOException.
 */
package net.caltano.nullcordx.antibot.maxmind.connections;

import java.io.IOException;

import net.caltano.nullcordx.utils.HttpUtils;

public interface MaxMindConnection {

    HttpUtils.HttpByteArrayInputStream openConnection() throws IOException;

}
