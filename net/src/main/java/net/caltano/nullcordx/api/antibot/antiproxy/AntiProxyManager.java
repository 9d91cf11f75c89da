package net.caltano.nullcordx.api.antibot.antiproxy;

import java.net.InetAddress;
import java.util.List;

import net.caltano.nullcordx.api.antibot.ExecutorCallback;
import net.caltano.nullcordx.api.antibot.antiproxy.services.AbstractAntiProxyService;

/**
 * Proxy lookups keyed by address: submitLookup reports through a callback, lookupProxy returns the
 * checker directly, getCheckerByAddress reads what is cached.
 */
public interface AntiProxyManager {

    /**
     * Submit lookup the checker classes to the ip address
     * @param ip ip address to check
     * @param executorCallback callback
     */
    void submitLookup(InetAddress ip, ExecutorCallback<CachedProxyChecker> executorCallback);

    /**
     * Lookup the checker classes to the ip address
     * @param address ip address to check
     * @return CachedProxyChecker
     */
    CachedProxyChecker lookupProxy(InetAddress address);

    /**
     * Get CachedProxyChecker by he address
     * @param address ip address
     * @return CachedProxyChecker
     */
    CachedProxyChecker getCheckerByAddress(InetAddress address);

    /**
     * Sets the anti-proxy services to use
     * @param antiProxyServices services
     */
    void setAntiProxyServices(List<AbstractAntiProxyService> antiProxyServices);

    /**
     * Reloading current anti-proxy services
     */
    void reloadAntiProxyServices();

    /**
     * Clear the cache
     * @param nullCordXPlugin clear flag
     */
    void clear(boolean nullCordXPlugin);

    /**
     * Remove a address from the map
     * @param address address to remove
     * @param nullCordXPlugin remove flag
     */
    void remove(InetAddress address, boolean nullCordXPlugin);

}
