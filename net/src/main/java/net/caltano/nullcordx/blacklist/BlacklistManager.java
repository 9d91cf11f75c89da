/*
 * Front end for IP blacklisting. On load it reads the configuration, builds the set of exempt
 * addresses, picks the in-memory or external-command handler, loads that handler together with the
 * proxy blacklist manager, and resolves the exception class list. Public methods forward to the
 * chosen handler. While no handler exists, as when blacklisting is disabled, they do nothing or
 * return false or an empty set.
 */
package net.caltano.nullcordx.blacklist;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.utils.InetAddressSet;

@Singleton
public class BlacklistManager extends ManagerComponent {

    private final ProxyBlacklistManager proxyBlacklistManager;
    /**
     * Stays null when blacklisting is disabled; onUnload unloads the handler but keeps the
     * reference, so later calls reach a handler whose own guards make them do nothing.
     */
    private BlacklistHandler blackList = null;
    /**
     * Replaced by an unmodifiable set on load; if blacklisting is disabled it stays empty, so
     * isBlacklistedException matches nothing in blacklist mode and everything in whitelist mode.
     */
    private Set<Class<?>> blacklistedExceptions = new HashSet<>();
    private InetAddressSet noBlacklist = new InetAddressSet();

    @Inject
    public BlacklistManager(final NullCordXLogger logger, final NullCordXImpl nullCordX, ProxyBlacklistManager proxyBlacklistManager) {
        super(logger, nullCordX, "BlackListManager");
        this.proxyBlacklistManager = proxyBlacklistManager;
    }

    @Override
    protected void onLoad(final ForkJoinPool executor) {
        if (!ConfigSettings.IMP.PROTECTION.BLACKLIST.ENABLED) {
            logger.log(Level.INFO, componentName + " disabled by configuration!");
            return;
        }

        this.noBlacklist = ConfigSettings.IMP.PROTECTION.BLACKLIST.NO_BLACKLIST.calculateAddresses(logger, "no blacklist addresses");

        if (ConfigSettings.IMP.PROTECTION.BLACKLIST.EXTERNAL.ENABLED) {
            this.blackList = new BlacklistExternal(logger, this);
        } else {
            this.blackList = new BlacklistDefault();
        }

        blackList.load();
        proxyBlacklistManager.load(executor, this);

        Set<Class<?>> blacklistedExceptions = new HashSet<>();
        // Each name must be a fully qualified class name for Class.forName; unknown names are
        // logged and skipped rather than failing the load.
        for (String exceptionName : ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.INITIAL_HANDLER_EXCEPTION_BLACKLIST.EXCEPTION_LIST) {
            try {
                Class<?> exceptionClass = Class.forName(exceptionName);
                blacklistedExceptions.add(exceptionClass);
            } catch (final Exception e) {
                logger.log(Level.WARNING, "Could not find an exception '" + exceptionName + "'!");
            }
        }
        this.blacklistedExceptions = Collections.unmodifiableSet(blacklistedExceptions);
    }

    @Override
    protected void onUnload() {
        if (blackList != null) {
            blackList.unload();
        }

        if (proxyBlacklistManager.isLoaded()) {
            proxyBlacklistManager.unload();
        }
    }

    /**
     * The debug line is written before the checks, so it also appears for exempt addresses or when
     * no handler exists; the antibot line appears only after the request is passed to the handler.
     */
    public void blackList(final InetAddress address, final String reason) {
        if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog("Blacklist reason: '" + reason + "' for address " + address.getHostAddress() + " with seconds " + ConfigSettings.IMP.PROTECTION.BLACKLIST.MAX_TIME);
        }

        if (blackList == null) return;

        if (isNoBlacklisted(address)) return;

        blackList.blackList(address);

        if (nullCordX.canSendAntibotLog()) {
            nullCordX.sendAntibotLog("Blacklisted " + address.getHostAddress() + " for " + ConfigSettings.IMP.PROTECTION.BLACKLIST.MAX_TIME + " seconds. Reason: '" + reason + "'");
        }
    }

    public boolean isNoBlacklisted(final InetAddress address) {
        if (noBlacklist == null) return false;

        return noBlacklist.contains(address);
    }

    public void unBlacklist(final InetAddress address) {
        if (blackList == null) return;

        blackList.unBlacklist(address);
    }

    public void invalidateAll() {
        if (blackList == null) return;

        blackList.invalidateAll();
    }

    public boolean isBlacklisted(InetAddress address) {
        if (blackList == null) return false;

        return blackList.isBlacklisted(address);
    }

    /**
     * Returns whatever the handler gives: the in-memory handler returns its cache's live key view,
     * and the external one returns an empty set.
     */
    public Set<InetAddress> getAllInetAddress() {
        if (blackList == null) return new HashSet<>();

        return blackList.getAllInetAddress();
    }

    public void cleanUP() {
        if (blackList == null) return;

        blackList.cleanUP();
    }

    public boolean isBlacklistedException(final Class<?> clazz) {
        // Matching is by exact class, so subclasses of a listed exception do not match; whitelist
        // mode inverts the result, so with only IOException listed, IOException gives false and
        // every other class gives true.
        if (!ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.INITIAL_HANDLER_EXCEPTION_BLACKLIST.WHITELIST) {
            return blacklistedExceptions.contains(clazz);
        } else {
            return !blacklistedExceptions.contains(clazz);
        }
    }

    /**
     * Starts the process without waiting for it or reading its output; any failure to start is
     * caught and shown only in the debug log.
     */
    public void executeCommandSafe(final String... commands) {
        try {
            if (nullCordX.canSendDebugLog()) {
                nullCordX.sendDebugLog("Executing command '" + Arrays.toString(commands) + "'");
            }

            new ProcessBuilder(commands).start();
        } catch (Exception exception) {
            if (nullCordX.canSendDebugLog()) {
                nullCordX.sendDebugLog("Error when executing command '" + Arrays.toString(commands) + "': " + exception.getMessage());
            }
        }
    }

    public ProxyBlacklistManager getProxyBlacklistManager() {
        return proxyBlacklistManager;
    }

    public BlacklistHandler getBlackList() {
        return blackList;
    }
}
