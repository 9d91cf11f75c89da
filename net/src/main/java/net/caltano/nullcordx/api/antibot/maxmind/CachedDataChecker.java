/*
 * Per-address cache entry whose result is null until set; @Data generates accessors and a
 * constructor taking the address.
 */
package net.caltano.nullcordx.api.antibot.maxmind;

import java.net.InetAddress;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;

@Data
public class CachedDataChecker<T> {

    private final InetAddress inetAddress;
    private final ReentrantLock lock = new ReentrantLock();
    private T cachedResult = null;

}
