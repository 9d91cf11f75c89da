/*
 * Counts check attempts for each client address and blocks an address for a while once it reaches
 * the configured attempt limit. Each address maps to an AddressLimit held in a Caffeine cache.
 * increaseOrAdd records an attempt and may start a block. getManyCheckResult picks the same-name
 * or different-name progression from the block count and decides whether the block has run out.
 * Settings are read in onLoad, and until it runs the cache-backed methods do nothing or return
 * ALLOW.
 */
package net.caltano.nullcordx.antibot.checklimiter;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.LoadingCache;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.utils.InetAddressSet;

@Singleton
public class AntiBotCheckLimiter extends ManagerComponent {

    /**
     * Null before onLoad and after onUnload, so every method that uses it checks for null first.
     */
    private LoadingCache<InetAddress, AddressLimit> cache = null;
    private InetAddressSet ignoredIps = new InetAddressSet();

    /**
     * These empty defaults are replaced in onLoad, and an empty progression yields the placeholder
     * entry for any count.
     */
    private LoadedProgression sameNameProgression = new LoadedProgression();
    private LoadedProgression differentNameProgression = new LoadedProgression();

    @Inject
    public AntiBotCheckLimiter(NullCordXLogger logger, NullCordXImpl nullCordX) {
        super(logger, nullCordX, "AntiBotCheckLimiter");
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        ignoredIps = AntibotSettings.IMP.ANTIBOT.IGNORED_IPS.calculateAddresses(logger,
                "antibot ignored addresses");

        sameNameProgression = loadedProgression(AntibotSettings.IMP.ANTIBOT.MANY_CHECKS.PROGRESSION.SAME_NICKNAME_PROGRESSION);
        differentNameProgression = loadedProgression(AntibotSettings.IMP.ANTIBOT.MANY_CHECKS.PROGRESSION.DIFFERENT_NICKNAME_PROGRESSION);

        // Entries expire PROGRESSION_MAX_TIME seconds after they are created. Reads and in-place
        // changes to the AddressLimit do not reset that timer, so attempt and block counts are
        // forgotten when the entry expires.
        cache = Caffeine.newBuilder()
                .executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR)
                .scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER)
                .initialCapacity(1000)
                .expireAfterWrite(AntibotSettings.IMP.ANTIBOT.MANY_CHECKS.PROGRESSION.PROGRESSION_MAX_TIME, TimeUnit.SECONDS)
                .build(AddressLimit::new);
    }

    @Override
    protected void onUnload() {
        clear();
        cache = null;
    }

    public void increaseOrAdd(InetAddress address, String name) {
        if (cache == null) {
            return;
        }

        if (isIgnoredIp(address)) {
            return;
        }

        // get builds a fresh AddressLimit through the loader when the address is unseen, so the
        // result is not null here.
        AddressLimit addressLimit = cache.get(address);
        // While a block is in place, attempts are not counted, so further attempts can neither
        // extend nor stack the block.
        if (addressLimit.getBlockedTime() > 0) {
            return; //already blocked
        }

        //count logic
        AtomicInteger count = addressLimit.getCount();
        int newCount = count.incrementAndGet();
        // For example, with MAX_ATTEMPTS set to 5, the fifth call stamps the block start with the
        // current time, raises the block count, and restarts the counter at 0.
        if (newCount >= AntibotSettings.IMP.ANTIBOT.MANY_CHECKS.MAX_ATTEMPTS) {
            addressLimit.setBlockedTime(System.currentTimeMillis());
            addressLimit.incrementBlockedCount();
            count.set(0);

            if (nullCordX.canSendDebugLog()) {
                nullCordX.sendDebugLog("Address " + address.getHostAddress() + " blocked. Blocked count: " + addressLimit.getBlockedCount());
            }
        }

        //check last different name
        if (addressLimit.getLastName() == null) {
            addressLimit.setLastName(name);
        }

        // The first name seen is kept and never replaced. Once any later name differs, the flag
        // stays set until the entry expires or is removed.
        if (!addressLimit.getLastName().equals(name)) {
            addressLimit.setDifferentName(true);
        }
    }

    /**
     * Returns ALLOW when the address has no block or its block has lasted at least the progression
     * time for its block count, and clears the block start on that ALLOW. Unlike increaseOrAdd, it
     * does not skip ignored addresses, and it creates a cache entry for any address it is asked
     * about.
     */
    public AddressLimitResult getManyCheckResult(InetAddress address) {
        if (cache == null) {
            return AddressLimitResult.ALLOW;
        }

        AddressLimit addressLimit = cache.get(address);

        LoadedProgression currentLoadedProgression = addressLimit.isDifferentName() ? differentNameProgression : sameNameProgression;
        ProgressionData progressionData = currentLoadedProgression.getProgression(addressLimit.getBlockedCount());

        if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog("Address " + address.getHostAddress() + ". Blocked count: " + addressLimit.getBlockedCount() +
                    ". Progression time: " + progressionData.getTime() + ". Different: " + addressLimit.isDifferentName());
        }

        // An address that was never blocked has a block start of 0, so the elapsed time is the
        // whole epoch time and this test passes. For example, with a progression time of 30 and a
        // block set 10 s ago, 10000 < 30000, so the address stays blocked.
        if ((System.currentTimeMillis() - addressLimit.getBlockedTime()) >= TimeUnit.SECONDS.toMillis(progressionData.getTime())) {
            addressLimit.setBlockedTime(0);
            return AddressLimitResult.ALLOW;
        }

        return addressLimit.isDifferentName() ? AddressLimitResult.MANY_DIFFERENT_NICKNAMES : AddressLimitResult.MANY_SAME_NICKNAMES;
    }

    public void remove(InetAddress address) {
        if (cache == null) {
            return;
        }
        cache.invalidate(address);
    }

    public boolean isIgnoredIp(InetAddress ip) {
        if (ignoredIps == null) {
            return false;
        }
        return ignoredIps.contains(ip);
    }

    /**
     * Reports disabled whenever the ALWAYS_CHECK setting is on.
     */
    public boolean isEnabled() {
        return !AntibotSettings.IMP.ANTIBOT.ALWAYS_CHECK;
    }

    public void clear() {
        if (cache == null) {
            return;
        }
        cache.invalidateAll();
    }

    /**
     * Each settings key is parsed as an int and passed, along with its value, to ProgressionData.
     * A key that does not parse, such as "abc", is logged and skipped instead of failing the load.
     */
    private LoadedProgression loadedProgression(Map<String, Integer> map) {
        LoadedProgression loadedProgression = new LoadedProgression();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            int key;
            try {
                key = Integer.parseInt(entry.getKey());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to parse key for progression", e);
                continue;
            }

            loadedProgression.add(new ProgressionData(key, entry.getValue()));
        }
        return loadedProgression;
    }

}
