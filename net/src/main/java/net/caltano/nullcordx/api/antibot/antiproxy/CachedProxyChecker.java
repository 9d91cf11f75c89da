package net.caltano.nullcordx.api.antibot.antiproxy;

import java.net.InetAddress;
import java.util.List;

import net.caltano.nullcordx.api.antibot.antiproxy.services.AbstractAntiProxyService;

/**
 * Holds one address's cached proxy result; checkAll runs the given services against that address
 * and records the outcome.
 */
public interface CachedProxyChecker {

    /**
     * the ip address to check
     * @return InetAddress
     */
    InetAddress getInetAddress();

    /**
     * Get the cached result
     * @return ProxyResult
     */
    ProxyResult getCachedResult();

    /**
     * Set the cached result
     * @param result proxy result
     */
    void setCachedResult(ProxyResult result);

    /**
     * Lookup this ipv4/ipv6 address
     * @param antiProxyServices AntiProxyServices to check
     */
    void checkAll(List<AbstractAntiProxyService> antiProxyServices);
}
