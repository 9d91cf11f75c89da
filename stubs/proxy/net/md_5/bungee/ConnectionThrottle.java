// Stand-in for the host proxy: counts new connections per address within a time window and says
// when an address goes over the limit.
package net.md_5.bungee;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionThrottle {

    private final Cache<InetAddress, AtomicInteger> throttle;
    private final int throttleLimit;

    public ConnectionThrottle(int throttleTime, int throttleLimit) {
        this.throttle = CacheBuilder.newBuilder().expireAfterWrite(throttleTime, TimeUnit.MILLISECONDS).build();
        this.throttleLimit = throttleLimit;
    }

    /**
     * Counts one connection from the address; true once the address is over the limit.
     */
    public boolean throttle(InetAddress address) {
        AtomicInteger count = throttle.asMap().computeIfAbsent(address, k -> new AtomicInteger());
        return count.incrementAndGet() > throttleLimit;
    }

    public void unthrottle(InetAddress address) {
        // Drops the address's whole count; BungeeCord only takes one connection off it.
        throttle.invalidate(address);
    }

    public void invalidateAll() {
        throttle.invalidateAll();
    }

    /**
     * The addresses that are over the limit now.
     */
    public Set<InetAddress> getAllInetAddress() {
        Set<InetAddress> throttled = new HashSet<>();
        throttle.asMap().forEach((address, count) -> {
            if (count.get() > throttleLimit) {
                throttled.add(address);
            }
        });
        return throttled;
    }
}
