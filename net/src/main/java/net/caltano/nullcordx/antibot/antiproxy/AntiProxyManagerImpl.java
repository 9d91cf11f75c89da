/*
 * Screens connecting addresses for proxy or VPN use, using a set of external lookup services and a
 * Caffeine cache with one checker object per address. onLoad does nothing unless a proxy check is
 * configured. Otherwise it builds the cache, seeds it from saved database rows, creates a fixed
 * thread pool, builds the enabled services in order, loads them and schedules the maintenance
 * tasks. submitLookup runs lookupProxy on that pool, saves the finished result to the database and
 * passes it to the callback. lookupProxy settles local and ignored addresses directly and uses a
 * per-address lock so only one caller queries the services at a time. The `cache` and `executor`
 * fields stay null while the component is disabled or unloaded, and the public methods return
 * early in that state.
 */
package net.caltano.nullcordx.antibot.antiproxy;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.caltano.nullcordx.LocalScheduler;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.antiproxy.services.CustomProxyService;
import net.caltano.nullcordx.antibot.antiproxy.services.IpHubProxyService;
import net.caltano.nullcordx.antibot.antiproxy.services.ProxyCheckProxyService;
import net.caltano.nullcordx.antibot.antiproxy.services.VpnApiProxyService;
import net.caltano.nullcordx.antibot.virtual.checks.ProxyCheck;
import net.caltano.nullcordx.api.antibot.ExecutorCallback;
import net.caltano.nullcordx.api.antibot.antiproxy.AntiProxyManager;
import net.caltano.nullcordx.api.antibot.antiproxy.CachedProxyChecker;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.api.antibot.antiproxy.services.AbstractAntiProxyService;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.database.DatabaseRepository;
import net.caltano.nullcordx.database.ProxyAddress;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.LoadingCache;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;
import net.caltano.nullcordx.utils.InetAddressSet;
import net.caltano.nullcordx.utils.InetSocketUtil;

@Singleton
public class AntiProxyManagerImpl extends ManagerComponent implements AntiProxyManager {

    private final LocalScheduler scheduler;
    private final CheckingFactoriesImpl checkingFactories;
    private final DatabaseRepository databaseRepository;
    /**
     * Created in onLoad. A cache miss builds a fresh checker with no result yet, and entries
     * expire MAX_CACHE_TIME ms after being written.
     */
    private LoadingCache<InetAddress, CachedProxyCheckerImpl> cache = null;
    /**
     * While this is null, submitLookup drops requests and never invokes the callback.
     */
    private ExecutorService executor = null;
    /**
     * Both flags are rewritten every second by the task in scheduleCleanup and read by
     * canUseFastCacheCheck; they stay false if that task is not scheduled.
     */
    private boolean fastCacheCheckForJava = false;
    private boolean fastCacheCheckForGeyser = false;
    private InetAddressSet ignoredIps = new InetAddressSet();
    /**
     * Iterated in order by checkAll. Its contents come from onLoad or setAntiProxyServices.
     */
    private List<AbstractAntiProxyService> antiProxyServices = new ArrayList<>();

    @Inject
    public AntiProxyManagerImpl(final NullCordXLogger logger,
                                final NullCordXImpl nullCordX,
                                final LocalScheduler scheduler,
                                final CheckingFactoriesImpl checkingFactories,
                                final DatabaseRepository databaseRepository) {
        super(logger, nullCordX, "AntiProxyManager");
        this.scheduler = scheduler;
        this.checkingFactories = checkingFactories;
        this.databaseRepository = databaseRepository;
    }

    @Override
    protected void onLoad(final ForkJoinPool executor) {
        // Returning here leaves `cache` and `executor` null, so lookups, clears and removals all
        // become no-ops.
        if (!checkingFactories.isProxyCheckUsed()) {
            logger.log(Level.INFO, componentName + " disabled: Not used anywhere in the antibot settings!");
            return;
        }

        this.ignoredIps = AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.IGNORED_IPS.calculateAddresses(logger, "proxy ignored addresses");

        cache = Caffeine.newBuilder()
                .executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR)
                .scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER)
                .initialCapacity(1000)
                .expireAfterWrite(AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.MAX_CACHE_TIME, TimeUnit.MILLISECONDS)
                .build(key -> new CachedProxyCheckerImpl(nullCordX, key));

        try {
            // Blocks until the database query finishes. A row with an unparseable address is
            // skipped. An unknown result name makes valueOf throw, which ends the loop and keeps
            // only the rows already put.
            for (ProxyAddress proxyAddress : databaseRepository.getAllProxyAddress().get()) {
                final InetAddress address = InetSocketUtil.getAddressSafe(proxyAddress.getAddress());
                if (address == null) continue;

                final ProxyResult result = ProxyResult.valueOf(proxyAddress.getResult().toUpperCase(Locale.ROOT));

                final CachedProxyCheckerImpl cachedProxyChecker = new CachedProxyCheckerImpl(nullCordX, address);
                cachedProxyChecker.setCachedResult(result);

                // Seeded entries count their expiry from this load, not from when the address was
                // originally checked.
                cache.put(address, cachedProxyChecker);
            }
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Failed to load proxy addressed from database", e);
        }

        int threads = AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.THREAD_POOL_SIZE;
        // The value -1 means one thread per available processor, for example 8 threads on an
        // 8-core machine; any other value is used as given.
        if (threads == -1) {
            threads = Runtime.getRuntime().availableProcessors();
        }

        this.executor = Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder()
                .setNameFormat("NullCordX-Proxy-Check-%d")
                .build());

        final AntibotSettings.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.PROXY_CHECK_IO proxyCheckIo = AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.PROXY_CHECK_IO;
        if (proxyCheckIo.ENABLED) {
            // Services are appended in a fixed order (ProxyCheckProxyService, IpHubProxyService,
            // VpnApiProxyService, CustomProxyService), which is the order checkAll receives them
            // in.
            antiProxyServices.add(new ProxyCheckProxyService(
                    nullCordX, proxyCheckIo.CONNECTION_TIMEOUT,
                    proxyCheckIo.LICENSE_KEY,
                    proxyCheckIo.VPN_MODE,
                    proxyCheckIo.RISK
            ));
        }

        final AntibotSettings.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.IP_HUB_INFO ipHubInfo = AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.IP_HUB_INFO;
        if (ipHubInfo.ENABLED) {
            antiProxyServices.add(new IpHubProxyService(
                    nullCordX, ipHubInfo.CONNECTION_TIMEOUT,
                    ipHubInfo.LICENSE_KEY,
                    ipHubInfo.BLOCK_TYPE
            ));
        }

        final AntibotSettings.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.VPN_API_INFO vpnApiInfo = AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.VPN_API_INFO;
        if (vpnApiInfo.ENABLED) {
            antiProxyServices.add(new VpnApiProxyService(
                    nullCordX, vpnApiInfo.CONNECTION_TIMEOUT,
                    vpnApiInfo.LICENSE_KEY,
                    vpnApiInfo.BLOCK_TYPE
            ));
        }

        final AntibotSettings.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.CUSTOM custom = AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.SERVICES.CUSTOM;
        if (custom.ENABLED) {
            final Map<String, String> parsedRequests = new HashMap<>();
            for (final String keyAndValue : custom.REQUEST_PROPERTIES) {
                // Each property must be exactly "key=value". "User-Agent=Bot" gives key User-Agent
                // and value Bot. "a=b=c" splits into 3 parts and is skipped. "a=" splits into 1
                // part, because trailing empty strings are dropped, and is skipped too.
                final String[] args = keyAndValue.split("=");
                if (args.length != 2) {
                    logger.warning("Failed to parse request '" + keyAndValue + "' for custom proxy check");
                    continue;
                }

                parsedRequests.put(args[0], args[1]);
            }

            Pattern pattern;
            try {
                pattern = Pattern.compile(custom.DETECT_REGEX_PATTERN);
            } catch (final PatternSyntaxException e) {
                logger.warning("Failed to parse pattern detect '" + custom.DETECT_REGEX_PATTERN + "' for custom proxy check");
                // An invalid configured regex does not disable the custom service; it falls back
                // to matching the literal text VPN.
                pattern = Pattern.compile("VPN");
            }

            antiProxyServices.add(new CustomProxyService(
                    nullCordX, custom.CONNECTION_TIMEOUT,
                    custom.API_URL,
                    parsedRequests,
                    pattern
            ));
        }

        // Each service loads independently; a failure is logged and the remaining services still
        // load.
        loadAntiProxyServices();

        scheduleCleanup();
    }

    @Override
    protected void onUnload() {
        // Services are unloaded before the list is cleared. The cache is emptied without touching
        // the database and then nulled, so later calls return early.
        unloadAntiProxyServices();
        antiProxyServices.clear();

        clear(false);
        cache = null;

        if (executor != null) {
            try {
                executor.shutdown();
                // Waits at most 5 seconds. `executor` is nulled even when that wait times out with
                // tasks still running, and stays set only if shutdown or the wait throws.
                executor.awaitTermination(5, TimeUnit.SECONDS);

                executor = null;
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Error during executor shutdown", e);
            }
        }
    }

    public boolean canUseFastCacheCheck(boolean isGeyser) {
        return isGeyser ? fastCacheCheckForGeyser : fastCacheCheckForJava;
    }

    @Override
    public void submitLookup(final InetAddress address, final ExecutorCallback<CachedProxyChecker> response) {
        if (executor == null) {
            return;
        }

        executor.execute(() -> {
            // Checked on the pool thread, so a request that became stale while queued never
            // touches the cache or the services.
            if (!response.canExecute()) return;

            final CachedProxyCheckerImpl cachedProxyChecker = lookupProxy(address);
            // Null only when the cache has been unloaded since the task was queued; the callback
            // is then skipped.
            if (cachedProxyChecker == null) return;

            // Every finished lookup is saved, including LOCAL_ADDRESS and IGNORED results;
            // the transient ALREADY_CHECKING state is not saved.
            if (cachedProxyChecker.getCachedResult() != ProxyResult.ALREADY_CHECKING) {
                // The current time is stored with the result; the hourly cleanup compares against
                // this timestamp.
                databaseRepository.saveProxy(address.getHostAddress(), cachedProxyChecker.getCachedResult().name(), System.currentTimeMillis());
            }
            response.onExecute(cachedProxyChecker);
        });
    }

    @Override
    public CachedProxyCheckerImpl lookupProxy(final InetAddress address) {
        if (cache == null) return null;

        // The cache creates an entry even for local and ignored addresses, and those get their
        // result overwritten on every lookup without taking the lock.
        final CachedProxyCheckerImpl cachedProxyChecker = cache.get(address);
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            cachedProxyChecker.setCachedResult(ProxyResult.LOCAL_ADDRESS);
            return cachedProxyChecker;
        }

        if (ignoredIps != null && ignoredIps.contains(address)) {
            cachedProxyChecker.setCachedResult(ProxyResult.IGNORED);
            return cachedProxyChecker;
        }

        final ReentrantLock lock = cachedProxyChecker.getLock();
        // A lookup already running for this address makes a second caller return at once with
        // ALREADY_CHECKING instead of querying the services twice; the shared cached result is
        // left untouched.
        if (!lock.tryLock()) {
            final CachedProxyCheckerImpl alreadyChecking = new CachedProxyCheckerImpl(nullCordX, address);
            alreadyChecking.setCachedResult(ProxyResult.ALREADY_CHECKING);
            return alreadyChecking;
        }

        // The unlock sits in finally so that an exception from a service cannot leave the address
        // locked, which would make every later caller get ALREADY_CHECKING.
        try {
            cachedProxyChecker.checkAll(antiProxyServices);
        } finally {
            lock.unlock();
        }

        return cachedProxyChecker;
    }

    @Override
    public CachedProxyCheckerImpl getCheckerByAddress(InetAddress address) {
        if (cache == null) return null;

        // Unlike lookupProxy, this never creates an entry or runs a check; it returns null for
        // unknown or expired addresses.
        return cache.getIfPresent(address);
    }

    @Override
    public void clear(final boolean database) {
        // Database rows are deleted only while the cache exists; with the component unloaded this
        // returns before reaching the deletion.
        if (cache == null) return;

        cache.invalidateAll();

        if (database) {
            databaseRepository.deleteAllProxies();
        }
    }

    @Override
    public void remove(final InetAddress address, final boolean database) {
        if (cache == null) return;

        cache.invalidate(address);

        if (database) {
            databaseRepository.deleteProxy(address.getHostAddress());
        }
    }

    @Override
    public void setAntiProxyServices(List<AbstractAntiProxyService> antiProxyServices) {
        // Replaces the list by reference without calling load or unload on either the old or the
        // new services.
        Preconditions.checkState(antiProxyServices != null, "antiProxyService is null!");
        this.antiProxyServices = antiProxyServices;
    }

    @Override
    public void reloadAntiProxyServices() {
        // Runs over the current list, so after setAntiProxyServices only the new services are
        // unloaded and loaded.
        unloadAntiProxyServices();
        loadAntiProxyServices();
    }

    public void loadAntiProxyServices() {
        for (AbstractAntiProxyService antiProxyService : antiProxyServices) {
            try {
                antiProxyService.load();
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Failed to load proxy service " + antiProxyService.getName(), e);
            }
        }
    }

    public void unloadAntiProxyServices() {
        for (AbstractAntiProxyService antiProxyService : antiProxyServices) {
            try {
                antiProxyService.unload();
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Failed to unload proxy service " + antiProxyService.getName(), e);
            }
        }
    }

    private void scheduleCleanup() {
        // With USE_FAST_CACHE_CHECK off this task is not scheduled and both fast-cache flags stay
        // false.
        if (AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.USE_FAST_CACHE_CHECK) {
            scheduler.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
                @Override
                public void doTask() {
                    fastCacheCheckForGeyser = checkAbilityForFastCache(true);
                    fastCacheCheckForJava = checkAbilityForFastCache(false);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }

        scheduler.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
            @Override
            public void doTask() {
                // Deletes rows saved more than MAX_CACHE_TIME ms ago. For example, with 86,400,000
                // and current time T, rows stamped before T minus 86,400,000 go, matching the
                // cache's own expiry.
                databaseRepository.clearOldProxies(System.currentTimeMillis() - AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.MAX_CACHE_TIME);
            }
        }, 1, 1, TimeUnit.HOURS);
    }

    private boolean checkAbilityForFastCache(final boolean isGeyser) {
        final List<CheckingFactory> factories = checkingFactories.getCurrentCheckingFactory(isGeyser).getUsedFactories();

        for (CheckingFactory factory : factories) {
            // The match is on the exact class; true as soon as any used factory for that edition
            // is a ProxyCheck.
            if (factory.getType() == ProxyCheck.class) return true;
        }

        return false;
    }
}
