package net.caltano.nullcordx.api.antibot.maxmind;

import java.net.InetAddress;

import net.caltano.nullcordx.api.antibot.ExecutorCallback;

/**
 * Generic cache-backed lookup for a MaxMind-based result type, keyed by IPv4 or IPv6 address, with
 * sync and callback variants.
 */
public interface MaxMindManager<T> {

    /**
     * Submit lookup the ip address
     * @param ip Ip address for ipv4/ipv6
     * @param executorCallback Callback executor
     */
    void submitLookup(InetAddress ip, ExecutorCallback<CachedDataChecker<T>> executorCallback);

    /**
     * Lookup the ip address
     * @param ip Ip address for ipv4/ipv6
     * @return Cached Result
     */
    CachedDataChecker<T> lookup(InetAddress ip);

    /**
     * Clear the cached
     */
    void clear();

    /**
     * Remove ip address from the cache
     * @param address to remove
     */
    void remove(InetAddress address);

    /**
     * Get the cached by ip address
     * @param address to get CachedData
     * @return CachedDataChecker<T>
     */
    CachedDataChecker<T> getCheckerByAddress(InetAddress address);

    /**
     * Database reloader, use for update maxmind or reload the file
     */
    void reloadDatabase();

}
