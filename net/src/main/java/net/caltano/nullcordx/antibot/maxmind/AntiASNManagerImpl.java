/*
 * Resolves client addresses to autonomous system numbers through a downloaded database and decides
 * whether a number is blocked by the configured list. onLoad builds the database connection and
 * file, a cache of per-address results, a fixed thread pool for submitted lookups, and the
 * periodic tasks. It sets up none of these when no antibot setting uses the ASN check. lookup
 * fills the cached result in place for each address. isBlacklistedASN treats the configured
 * numbers either as a block list or, in whitelist mode, as the only numbers allowed.
 */
package net.caltano.nullcordx.antibot.maxmind;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import net.caltano.nullcordx.LocalScheduler;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.MaxMindDatabase;
import net.caltano.nullcordx.antibot.maxmind.connections.DefaultMaxMindConnection;
import net.caltano.nullcordx.antibot.maxmind.connections.MaxMindConnection;
import net.caltano.nullcordx.antibot.maxmind.connections.CaltanoMaxMindConnection;
import net.caltano.nullcordx.antibot.virtual.checks.ASNCheck;
import net.caltano.nullcordx.api.antibot.maxmind.CachedDataChecker;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;
import net.caltano.nullcordx.api.antibot.maxmind.asnlimiter.ASNResultData;
import net.caltano.nullcordx.api.antibot.maxmind.asnlimiter.AntiASNManager;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class AntiASNManagerImpl extends AbstractMaxMindManager<ASNResultData> implements AntiASNManager {

    /**
     * Filled from the settings on each load and read by isBlacklistedASN.
     */
    private final LongOpenHashSet asns = new LongOpenHashSet();

    @Inject
    public AntiASNManagerImpl(
            NullCordXLogger logger,
            NullCordXImpl nullCordX,
            LocalScheduler localScheduler,
            CheckingFactoriesImpl checkingFactories) {
        super(logger, nullCordX, localScheduler, checkingFactories, "AntiASNManager");
    }

    @Override
    protected void onLoad(ForkJoinPool fjp) {
        // Returning here leaves cache and executor null, so lookup returns null and submitLookup
        // does nothing.
        if (!checkingFactories.isASNCheckUsed()) {
            logger.log(Level.INFO, componentName + " disabled: Not used anywhere in the antibot settings!");
            return;
        }

        // The set is cleared before it is filled, so a reload keeps only the numbers now in the
        // settings.
        asns.clear();
        asns.addAll(AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.ASNS);

        ignoredIps = AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.IGNORED_IPS.calculateAddresses(logger,
                "asn ignored addresses");

        MaxMindConnection maxMindConnection;
        // The setting chooses between a named connection that needs only the timeout and a default
        // connection built from the configured URL and license key.
        if (AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.API_URL.USE_CALTANO_DATABASE) {
            maxMindConnection = new CaltanoMaxMindConnection(
                    AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.DOWNLOAD_CONNECTION_TIMEOUT,
                    "asn"
            );
        } else {
            maxMindConnection = new DefaultMaxMindConnection(
                    AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.API_URL.DATABASE_DOWNLOAD_URL,
                    AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.API_URL.LICENSE_KEY,
                    AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.DOWNLOAD_CONNECTION_TIMEOUT
            );
        }

        // The database file path is relative to the working directory.
        database = new MaxMindDatabase(
                "ASN",
                AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.MAX_DATABASE_TIME,
                maxMindConnection,
                new File("NullCordX" + File.separator + "cache", "GeoIP-asn.mmdb"),
                logger
        );

        // Runs before the cache and pool exist, so the database reload starts before any lookup
        // can run.
        reloadDatabase();

        // Expiry here is in milliseconds, unlike the seconds used by the check limiter. The loader
        // gives each new entry a NONE result until lookup overwrites it.
        cache = Caffeine.newBuilder()
                .executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR)
                .scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER)
                .initialCapacity(1000)
                .expireAfterWrite(AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.MAX_CACHE_TIME, TimeUnit.MILLISECONDS)
                .build(key -> {
                    CachedDataChecker<ASNResultData> data = new CachedDataChecker<>(key);
                    data.setCachedResult(new ASNResultData(MaxMindResult.NONE));
                    return data;
                });

        int threads = AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.THREAD_POOL_SIZE;
        // A value of -1 means one thread per available processor, and other values go straight to
        // the pool. Any other value of 0 or below makes newFixedThreadPool throw.
        if (threads == -1) {
            threads = Runtime.getRuntime().availableProcessors();
        }

        // A new pool is created on every load, and onUnload shuts the previous one down.
        this.executor = Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder()
                .setNameFormat("NullCordX-ASN-Check-%d")
                .build());

        scheduleCleanup();
    }

    @Override
    public CachedDataChecker<ASNResultData> lookup(InetAddress address) {
        if (cache == null) {
            return null;
        }

        // get creates the entry if it is missing, so every address looked up gets a cache entry,
        // including local and ignored ones.
        CachedDataChecker<ASNResultData> cachedASNChecker = cache.get(address);
        // Local and ignored addresses skip both the lock and the database, and their result is
        // written straight into the shared cache entry.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            cachedASNChecker.setCachedResult(new ASNResultData(MaxMindResult.LOCAL_ADDRESS));
            return cachedASNChecker;
        }

        if (ignoredIps != null && ignoredIps.contains(address)) {
            cachedASNChecker.setCachedResult(new ASNResultData(MaxMindResult.IGNORED));
            return cachedASNChecker;
        }

        ReentrantLock lock = cachedASNChecker.getLock();
        // If another thread is already resolving this address, the caller gets ALREADY_CHECKING
        // instead of waiting. That keeps each database query for an address to one thread at a
        // time. The shared cached result is left untouched.
        if (!lock.tryLock()) {
            // This checker is not stored in the cache, so it is discarded once the caller has used
            // it.
            CachedDataChecker<ASNResultData> alreadyChecking = new CachedDataChecker<>(address);
            alreadyChecking.setCachedResult(new ASNResultData(MaxMindResult.ALREADY_CHECKING));
            return alreadyChecking;
        }

        try {
            // A missing database and an address the database cannot resolve both record ERROR in
            // the cache entry.
            if (database == null) {
                cachedASNChecker.setCachedResult(new ASNResultData(MaxMindResult.ERROR));
                return cachedASNChecker;
            }

            Long asn = database.getASN(address);
            if (asn == null) {
                cachedASNChecker.setCachedResult(new ASNResultData(MaxMindResult.ERROR));
                return cachedASNChecker;
            }

            cachedASNChecker.setCachedResult(new ASNResultData(asn, MaxMindResult.SUCCESSFULLY));
            return cachedASNChecker;
        } finally {
            // Unlocking in finally means an exception from getASN cannot leave the address locked
            // for later lookups.
            lock.unlock();
        }
    }

    @Override
    public boolean isBlacklistedASN(long asn) {
        if (AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.WHITELIST) {
            return !asns.contains(asn);
        }
        return asns.contains(asn);
    }

    private void scheduleCleanup() {
        int checkTime = AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.DATABASE_CHECK_TIME;
        // A check time of 0 or less turns off the periodic database check. Otherwise the check
        // runs every that many minutes, starting after one interval.
        if (checkTime > 0) {
            localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
                @Override
                public void doTask() {
                    checkDatabase();
                }
            }, checkTime, checkTime, TimeUnit.MINUTES);
        }

        // The flags are recomputed every second so they follow the checking factories currently in
        // use. With this setting off, both flags stay false.
        if (AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.USE_FAST_CACHE_CHECK) {
            localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
                @Override
                public void doTask() {
                    fastCacheCheckForGeyser = checkAbilityForFastCache(true, ASNCheck.class);
                    fastCacheCheckForJava = checkAbilityForFastCache(false, ASNCheck.class);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }
}
