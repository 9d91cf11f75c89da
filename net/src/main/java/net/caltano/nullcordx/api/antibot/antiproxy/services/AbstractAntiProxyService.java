package net.caltano.nullcordx.api.antibot.antiproxy.services;

import java.net.InetAddress;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;

/**
 * Lombok generates getters for all fields, but setters only for loaded, because of the class-level
 * NONE override.
 */
@Data
@Setter(AccessLevel.NONE)
public abstract class AbstractAntiProxyService {

    protected final String name;
    protected final NullCordX nullCordX;
    protected final int timeout;

    @Setter
    protected boolean loaded = false;

    /**
     * checking the address
     * @param inetAddress ipv4/ipv6 address
     * @return ProxyResult
     * @throws ProxyServiceCheckFailedException if error while checking address
     */
    public abstract ProxyResult checkProxy(InetAddress inetAddress) throws ProxyServiceCheckFailedException;

    /**
     * Load this service if it is not loaded yet
     */
    public void load() {
        // Makes load idempotent: a second call does nothing while the service is marked loaded.
        if (loaded) {
            return;
        }
        // The finally marks the service loaded even when onLoad throws, so a failed load is not
        // retried by load; unload must run first.
        try {
            onLoad();
        } finally {
            loaded = true;
        }
    }

    /**
     * Unload this service if it is loaded
     */
    public void unload() {
        // Unload only acts on a loaded service, so calling it twice or before load is harmless.
        if (!loaded) {
            return;
        }
        // The flag is cleared even if onUnload throws, leaving the service ready for another load.
        try {
            onUnload();
        } finally {
            loaded = false;
        }
    }

    /**
     * this method is called by load()
     */
    public abstract void onLoad();

    /**
     * this method is called by unload()
     */
    public abstract void onUnload();

}
