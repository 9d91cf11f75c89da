/*
 * Counts antibot check attempts per IP address in a cache whose entries expire a configured number
 * of seconds after their last write, so isManyChecks can flag addresses that are checked again and
 * again. increaseOrAdd stops counting at the configured maximum and never counts addresses on the
 * configured ignore list. onLoad builds the cache and the ignore set. onUnload drops both, after
 * which the counting and query methods do nothing or return false until the next load.
 */
package net.caltano.nullcordx.antibot;

import java.net.InetAddress;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.caffeine.cache.Cache;
import net.caltano.nullcordx.libs.caffeine.cache.Caffeine;
import net.caltano.nullcordx.utils.InetAddressSet;
import net.caltano.nullcordx.utils.InetSocketUtil;

public class AntiBotCheckLimiter extends ManagerComponent {
    private Cache<InetAddress, Integer> connections = null;
    private InetAddressSet ignoredIps = new InetAddressSet();

    public AntiBotCheckLimiter(NullCordXImpl nullCordX) {
        super(nullCordX, "AntiBotCheckLimiter");
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // A second load with no unload in between keeps the existing cache and its counts, and it
        // does not re-read the ignore list.
        if (this.connections != null) return;

        this.connections = Caffeine
                .newBuilder()
                .initialCapacity(1000)
                .expireAfterWrite(AntibotSettings.IMP.ANTIBOT.MANY_CHECKS_BLACKLIST_TIME, TimeUnit.SECONDS)
                .build();

        for (String address : AntibotSettings.IMP.ANTIBOT.IGNORED_IPS) {
            InetAddress inetAddress = InetSocketUtil.getAddressSafe(address);

            if (inetAddress != null) {
                this.ignoredIps.add(inetAddress);
            }
        }
    }

    @Override
    protected void onUnload() {
        if (this.connections == null) return;
        cleanUP();
        clear();
        this.connections = null;
        this.ignoredIps = new InetAddressSet();
    }

    /**
     * Each put restarts the expiry timer, so an address that keeps being checked stays counted.
     * Once the count reaches the maximum it is no longer written. With a maximum of 3, the third
     * call stores 3, and later calls leave that entry to expire on its own.
     */
    public void increaseOrAdd(InetAddress address) {
        if (isIgnoredIp(address)) return;

        if (this.connections == null) return;
        Integer numOfCon = this.connections.getIfPresent(address);

        if (numOfCon != null && numOfCon >= AntibotSettings.IMP.ANTIBOT.MANY_CHECK_MAX_ATTEMPTS) return;

        Integer newValue = numOfCon == null ? 1 : numOfCon + 1;

        this.connections.put(address, newValue);
    }

    public boolean isManyChecks(InetAddress address) {
        if (this.connections == null) return false;
        Integer numOfCon = this.connections.getIfPresent(address);

        return numOfCon != null && numOfCon >= AntibotSettings.IMP.ANTIBOT.MANY_CHECK_MAX_ATTEMPTS;
    }

    public void remove(InetAddress address) {
        if (this.connections == null) return;
        this.connections.invalidate(address);
    }

    public boolean isIgnoredIp(InetAddress ip) {
        return this.ignoredIps.contains(ip);
    }

    /**
     * Limiting applies only while ALWAYS_CHECK is off.
     */
    public boolean isEnabled() {
        return !AntibotSettings.IMP.ANTIBOT.ALWAYS_CHECK;
    }

    public void clear() {
        if (this.connections == null) return;
        this.connections.invalidateAll();
    }

    public void cleanUP() {
        if (this.connections == null) return;
        this.connections.cleanUp();
    }
}
