/*
 * Shared base for managers that resolve an address against a downloaded database on their own
 * thread pool and keep the results in a per-address cache. Subclasses set database, cache and
 * executor during load and supply lookup. This class turns lookups into asynchronous callbacks,
 * offers cache maintenance and the fast-cache flags, and tears everything down on unload. Until a
 * subclass sets those fields, the methods that use them do nothing or return null.
 */
package net.caltano.nullcordx.antibot.maxmind;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.caltano.nullcordx.LocalScheduler;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.MaxMindDatabase;
import net.caltano.nullcordx.api.antibot.ExecutorCallback;
import net.caltano.nullcordx.api.antibot.maxmind.CachedDataChecker;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindManager;
import net.caltano.nullcordx.api.checking.AbstractChecking;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.LoadingCache;
import net.caltano.nullcordx.utils.InetAddressSet;

public abstract class AbstractMaxMindManager<T> extends ManagerComponent implements MaxMindManager<T> {

    protected final LocalScheduler localScheduler;
    protected final CheckingFactoriesImpl checkingFactories;

    protected InetAddressSet ignoredIps = new InetAddressSet();

    /**
     * Read through canUseFastCacheCheck, and false until a subclass sets them.
     */
    protected boolean fastCacheCheckForJava = false;
    protected boolean fastCacheCheckForGeyser = false;

    protected MaxMindDatabase database = null;

    protected LoadingCache<InetAddress, CachedDataChecker<T>> cache = null;

    protected ExecutorService executor = null;

    public AbstractMaxMindManager(NullCordXLogger logger, NullCordXImpl nullCordX,
            LocalScheduler localScheduler, CheckingFactoriesImpl checkingFactories,
            String name) {
        super(logger, nullCordX, name);
        this.localScheduler = localScheduler;
        this.checkingFactories = checkingFactories;
    }

    @Override
    protected void onUnload() {
        // The database reader is closed first, then the cache is emptied and dropped.
        closeReader();
        clear();
        cache = null;

        if (executor != null) {
            try {
                executor.shutdown();
                // Waits at most five seconds for running lookups. If the shutdown or the wait
                // throws, the error is logged and the field keeps the old executor.
                executor.awaitTermination(5, TimeUnit.SECONDS);
                executor = null;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error during executor shutdown", e);
            }
        }
    }

    public boolean canUseFastCacheCheck(boolean geyser) {
        return geyser ? fastCacheCheckForGeyser : fastCacheCheckForJava;
    }

    @Override
    public void submitLookup(InetAddress address, ExecutorCallback<CachedDataChecker<T>> response) {
        // The lookup is dropped without a callback when no executor exists, as before load or when
        // the subclass never created one.
        if (executor == null) {
            return;
        }

        executor.execute(() -> {
            // This is checked on the pool thread just before the work, so a callback that can no
            // longer run when its turn comes is skipped.
            if (!response.canExecute()) {
                return;
            }

            CachedDataChecker<T> data = lookup(address);
            // A null result, such as after the cache was dropped on unload, also ends without
            // calling the callback.
            if (data == null) {
                return;
            }

            response.onExecute(data);
        });
    }

    @Override
    public void clear() {
        if (cache == null) {
            return;
        }
        cache.invalidateAll();
    }

    @Override
    public void remove(InetAddress address) {
        if (cache == null) {
            return;
        }
        cache.invalidate(address);
    }

    @Override
    public CachedDataChecker<T> getCheckerByAddress(InetAddress address) {
        if (cache == null) {
            return null;
        }
        // getIfPresent only reads, so unlike lookup it never creates an entry for an unseen
        // address.
        return cache.getIfPresent(address);
    }

    @Override
    public void reloadDatabase() {
        if (database != null) {
            database.reloadDatabase();
        }
    }

    protected void checkDatabase() {
        if (database != null) {
            database.checkDatabase();
        }
    }

    private void closeReader() {
        if (database != null) {
            database.closeReader();
        }
    }

    /**
     * Reports whether the active factory set for the geyser or non-geyser side has a factory whose
     * type is exactly clazz. Because the comparison is by identity, a subclass of clazz does not
     * count.
     */
    protected boolean checkAbilityForFastCache(boolean geyser, Class<? extends AbstractChecking> clazz) {
        List<CheckingFactory> factories = checkingFactories.getCurrentCheckingFactory(geyser).getUsedFactories();
        for (CheckingFactory checkingFactory : factories) {
            if (checkingFactory.getType() == clazz) {
                return true;
            }
        }
        return false;
    }

}
