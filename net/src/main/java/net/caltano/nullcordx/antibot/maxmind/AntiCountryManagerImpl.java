/*
 * Resolves client addresses to country codes and decides whether a country is blocked by the
 * country limiter. onLoad must run first: it rebuilds the configured country set and ignored
 * addresses, picks a download connection, builds the database, creates a per-address result cache
 * and a fixed thread pool, then schedules periodic tasks. lookup then reads the shared cache and
 * database, and each cached entry's lock keeps two lookups of one address from running at once.
 * isBlacklistedCountryISO turns a resolved code into a verdict using the same country set. The
 * cache, database, ignored-address set and executor are inherited fields shared with the base
 * manager.
 */
package net.caltano.nullcordx.antibot.maxmind;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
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
import net.caltano.nullcordx.antibot.virtual.checks.CountryCheck;
import net.caltano.nullcordx.api.antibot.maxmind.CachedDataChecker;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;
import net.caltano.nullcordx.api.antibot.maxmind.countrylimiter.AntiCountryManager;
import net.caltano.nullcordx.api.antibot.maxmind.countrylimiter.CountryResultData;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class AntiCountryManagerImpl extends AbstractMaxMindManager<CountryResultData> implements AntiCountryManager {

    /**
     * Holds lower-cased ISO codes from the settings; whether they are allowed or denied is decided
     * in isBlacklistedCountryISO.
     */
    private final Set<String> countries = new HashSet<>();

    @Inject
    public AntiCountryManagerImpl(
            NullCordXLogger logger,
            NullCordXImpl nullCordX,
            LocalScheduler localScheduler,
            CheckingFactoriesImpl checkingFactories
    ) {
        super(
                logger,
                nullCordX,
                localScheduler,
                checkingFactories,
                "AntiCountryManager"
        );
    }

    @Override
    protected void onLoad(final ForkJoinPool executor) {
        // Cleared first so a reload drops codes removed from the settings; when the check is
        // unused the set stays empty.
        countries.clear();
        // Returning here skips building the database, cache and thread pool and scheduling the
        // periodic tasks.
        if (!checkingFactories.isCountryCheckUsed()) {
            logger.log(Level.INFO, componentName + " disabled: Not used anywhere in the antibot settings!");
            return;
        }

        for (final String countryISO : AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.COUNTRIES) {
            // Locale.ROOT keeps lower-casing independent of the JVM default locale, so "DE" and
            // "de" both become "de" even under locales with special case rules such as Turkish.
            countries.add(countryISO.toLowerCase(Locale.ROOT));
        }

        this.ignoredIps = AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.IGNORED_IPS.calculateAddresses(logger, "country ignored addresses");

        final MaxMindConnection maxMindConnection;
        // One of the two MaxMindConnection implementations supplies the download; the settings
        // flag picks it, and the same timeout is passed to either.
        if (AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.API_URL.USE_CALTANO_DATABASE) {
            maxMindConnection = new CaltanoMaxMindConnection(AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.DOWNLOAD_CONNECTION_TIMEOUT, "country");
        } else {
            maxMindConnection = new DefaultMaxMindConnection(
                    AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.API_URL.DATABASE_DOWNLOAD_URL,
                    AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.API_URL.LICENSE_KEY,
                    AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.DOWNLOAD_CONNECTION_TIMEOUT
            );
        }

        // The cache file path is relative to the working directory:
        // NullCordX/cache/GeoIP-country.mmdb.
        this.database = new MaxMindDatabase(
                "Country",
                AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.MAX_DATABASE_TIME,
                maxMindConnection,
                new File("NullCordX" + File.separator + "cache", "GeoIP-country.mmdb"),
                this.logger
        );

        this.reloadDatabase();

        // This is a loading cache: on a miss, get creates an entry with result NONE and its own
        // lock. Entries expire MAX_CACHE_TIME milliseconds after they are created or replaced.
        // Later setCachedResult calls change the entry in place and do not restart that timer.
        this.cache = Caffeine.newBuilder()
                .executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR)
                .scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER)
                .initialCapacity(1000)
                .expireAfterWrite(AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.MAX_CACHE_TIME, TimeUnit.MILLISECONDS)
                .build((key) -> {
                    final CachedDataChecker<CountryResultData> data = new CachedDataChecker<>(key);
                    data.setCachedResult(new CountryResultData(MaxMindResult.NONE));
                    return data;
                });

        int threads = AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.THREAD_POOL_SIZE;
        // -1 means one thread per available processor, so a machine with 8 cores gets 8 threads.
        // Other values are used as given, and newFixedThreadPool throws IllegalArgumentException
        // for 0 or below.
        if (threads == -1) {
            threads = Runtime.getRuntime().availableProcessors();
        }
        // Guava numbers the threads from 0, which gives names such as NullCordX-Country-Check-0
        // and NullCordX-Country-Check-1.
        this.executor = Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder()
                .setNameFormat("NullCordX-Country-Check-%d")
                .build()
        );

        this.scheduleCleanup();
    }

    @Override
    public CachedDataChecker<CountryResultData> lookup(final InetAddress address) {
        if (this.cache == null) {
            return null;
        }

        // The entry is created even for loopback and ignored addresses, so those addresses also
        // take up cache slots.
        final CachedDataChecker<CountryResultData> cachedCountryChecker = this.cache.get(address);

        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            cachedCountryChecker.setCachedResult(new CountryResultData(MaxMindResult.LOCAL_ADDRESS));
            return cachedCountryChecker;
        }

        if (this.ignoredIps != null && this.ignoredIps.contains(address)) {
            cachedCountryChecker.setCachedResult(new CountryResultData(MaxMindResult.IGNORED));
            return cachedCountryChecker;
        }

        final ReentrantLock lock = cachedCountryChecker.getLock();

        // When another thread holds the entry's lock, this call returns at once with
        // ALREADY_CHECKING and does not wait for that lookup; the shared cached result is left
        // untouched.
        if (!lock.tryLock()) {
            // This checker is new and never put in the cache, so its ALREADY_CHECKING result is
            // seen only by this caller.
            final CachedDataChecker<CountryResultData> alreadyChecking = new CachedDataChecker<>(address);
            alreadyChecking.setCachedResult(new CountryResultData(MaxMindResult.ALREADY_CHECKING));
            return alreadyChecking;
        }

        try {
            // A missing database is stored as ERROR on the shared entry, just like a failed
            // resolution.
            if (this.database == null) {
                cachedCountryChecker.setCachedResult(new CountryResultData(MaxMindResult.ERROR));
                return cachedCountryChecker;
            }

            final String countryISO = this.database.getCountryISO(address);

            if (countryISO == null) {
                cachedCountryChecker.setCachedResult(new CountryResultData(MaxMindResult.ERROR));
                return cachedCountryChecker;
            }

            cachedCountryChecker.setCachedResult(new CountryResultData(countryISO, MaxMindResult.SUCCESSFULLY));
            return cachedCountryChecker;
        } finally {
            // The lock is released on every path, including when getCountryISO throws, so later
            // lookups of the address are not left reporting ALREADY_CHECKING.
            lock.unlock();
        }
    }

    @Override
    public boolean isBlacklistedCountryISO(String countryISO) {
        if (AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.WHITELIST) {
            return !this.countries.contains(countryISO.toLowerCase(Locale.ROOT));
        }
        return this.countries.contains(countryISO.toLowerCase(Locale.ROOT));
    }

    private void scheduleCleanup() {
        // DATABASE_CHECK_TIME is in minutes; 0 or a negative value turns off the periodic
        // checkDatabase task.
        final int checkTime = AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.DATABASE_CHECK_TIME;

        if (checkTime > 0) {
            // Fixed delay: the first run comes checkTime minutes after scheduling, and each later
            // run comes checkTime minutes after the previous one finishes.
            this.localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(this.logger) {
                @Override
                public void doTask() {
                    AntiCountryManagerImpl.this.checkDatabase();
                }
            }, checkTime, checkTime, TimeUnit.MINUTES);
        }

        // Once a second, the fast-cache flags are recomputed separately for Geyser connections
        // (true) and Java connections (false), both for CountryCheck.
        if (AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.USE_FAST_CACHE_CHECK) {
            this.localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(this.logger) {
                @Override
                public void doTask() {
                    AntiCountryManagerImpl.this.fastCacheCheckForGeyser = AntiCountryManagerImpl.this.checkAbilityForFastCache(true, CountryCheck.class);
                    AntiCountryManagerImpl.this.fastCacheCheckForJava = AntiCountryManagerImpl.this.checkAbilityForFastCache(false, CountryCheck.class);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }
}
