/*
 * Shared base for anti-proxy services that authenticate with a license key. It stores the key for
 * subclasses to send with their requests and supplies one Gson instance that they all use to read
 * JSON replies.
 */
package net.caltano.nullcordx.antibot.antiproxy.services;

import com.google.gson.Gson;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.antibot.antiproxy.services.AbstractAntiProxyService;

/**
 * Base class for license anti proxy service
 */
public abstract class AbstractLicenseAntiProxyService extends AbstractAntiProxyService {

    protected static final Gson GSON = new Gson();

    protected final String license;

    public AbstractLicenseAntiProxyService(String name, NullCordXImpl nullCordX, int timeout, String license) {
        super(name, nullCordX, timeout);
        this.license = license;
    }
}
