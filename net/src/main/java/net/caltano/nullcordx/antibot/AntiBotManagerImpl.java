/*
 * Decides whether a joining connection must go through the anti-bot filter, screens login requests
 * against cached rate-limit, direct-connection, country, ASN and proxy results, and periodically
 * cleans up users who are being checked. onLoad reads the settings once to choose the ping-check
 * strategy, optionally creates a single-thread utility executor, and schedules the cleanup task;
 * onUnload shuts that executor down. isNeedCheck classifies a connection and
 * startConfiguredAntiBot routes it. handleLoginRequest either rejects the connection through
 * kickPlayerWithReason or passes it to the handler's delayed login. The scheduled task kicks users
 * who timed out or share an address and drops them from the user manager, while most other rules
 * read AntibotSettings.IMP again on each call.
 */
package net.caltano.nullcordx.antibot;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.protocol.Protocol;
import net.caltano.nullcordx.LanguageManagerImpl;
import net.caltano.nullcordx.LocalScheduler;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.UserManagerImpl;
import net.caltano.nullcordx.antibot.antiproxy.AntiProxyManagerImpl;
import net.caltano.nullcordx.antibot.antiproxy.CachedProxyCheckerImpl;
import net.caltano.nullcordx.antibot.attributeslimiter.AntiBotAttributesLimiter;
import net.caltano.nullcordx.antibot.checklimiter.AddressLimitResult;
import net.caltano.nullcordx.antibot.checklimiter.AntiBotCheckLimiter;
import net.caltano.nullcordx.antibot.maxmind.AntiASNManagerImpl;
import net.caltano.nullcordx.antibot.maxmind.AntiCountryManagerImpl;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.antibot.virtual.ping.AveragePingCheck;
import net.caltano.nullcordx.antibot.virtual.ping.MaximumPingCheck;
import net.caltano.nullcordx.antibot.virtual.ping.NonePingCheck;
import net.caltano.nullcordx.antibot.virtual.ping.PingCheckFactory;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.antibot.AntiBotManager;
import net.caltano.nullcordx.api.antibot.CustomNeedCheckHandler;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.api.antibot.maxmind.CachedDataChecker;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;
import net.caltano.nullcordx.api.antibot.maxmind.asnlimiter.ASNResultData;
import net.caltano.nullcordx.api.antibot.maxmind.countrylimiter.CountryResultData;
import net.caltano.nullcordx.api.checking.AbstractChecking;
import net.caltano.nullcordx.api.checking.AntiBotCheckResult;
import net.caltano.nullcordx.api.checking.AntiBotCheckResultType;
import net.caltano.nullcordx.api.database.CachedUserData;
import net.caltano.nullcordx.blacklist.BlacklistManager;
import net.caltano.nullcordx.cache.CachedPacketManagerImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

/**
 * Bound as a singleton, so the executor, ping-check factory and custom handler below are shared by
 * every caller of this manager.
 */
@Singleton
public class AntiBotManagerImpl extends ManagerComponent implements AntiBotManager {
    private final LanguageManagerImpl languageManager;
    private final LocalScheduler localScheduler;
    private final StatisticsManagerImpl statisticsManager;
    private final UserManagerImpl userManager;
    private final CachedPacketManagerImpl cachedPacketManager;
    private final AntiBotCheckLimiter antiBotCheckLimiter;
    private final BlacklistManager blacklistManager;
    private final AntiBotAttributesLimiter antiBotAttributesLimiter;
    private final AntiBotDirectConnection antiBotDirectConnection;
    private final AntiCountryManagerImpl antiCountryManager;
    private final AntiASNManagerImpl antiASNManager;
    private final AntiProxyManagerImpl antiProxyManager;

    /**
     * Starts as a factory for the shared NonePingCheck so getPingCheckFactory is usable before
     * onLoad runs; onLoad replaces it based on the configured type.
     */
    private PingCheckFactory pingCheckFactory = () -> NonePingCheck.INSTANCE;
    /**
     * Stays null unless onLoad created it, and onUnload sets it back to null; submitUtilsTask and
     * getExecutor callers must cope with null.
     */
    private ExecutorService executor = null;

    /**
     * Optional hook that isNeedCheck consults before every built-in rule; null means none is
     * installed.
     */
    private CustomNeedCheckHandler customNeedCheckHandler;

    @Inject
    public AntiBotManagerImpl(NullCordXLogger logger,
                              NullCordXImpl nullCordX,
                              LanguageManagerImpl languageManager,
                              LocalScheduler localScheduler,
                              StatisticsManagerImpl statisticsManager,
                              UserManagerImpl userManager,
                              CachedPacketManagerImpl cachedPacketManager,
                              AntiBotCheckLimiter antiBotCheckLimiter,
                              BlacklistManager blacklistManager,
                              AntiBotAttributesLimiter antiBotAttributesLimiter,
                              AntiBotDirectConnection antiBotDirectConnection,
                              AntiCountryManagerImpl antiCountryManager,
                              AntiASNManagerImpl antiASNManager,
                              AntiProxyManagerImpl antiProxyManager) {
        super(logger, nullCordX, "AntiBotManager");
        this.languageManager = languageManager;
        this.localScheduler = localScheduler;
        this.statisticsManager = statisticsManager;
        this.userManager = userManager;
        this.cachedPacketManager = cachedPacketManager;
        this.antiBotCheckLimiter = antiBotCheckLimiter;
        this.blacklistManager = blacklistManager;
        this.antiBotAttributesLimiter = antiBotAttributesLimiter;
        this.antiBotDirectConnection = antiBotDirectConnection;
        this.antiCountryManager = antiCountryManager;
        this.antiASNManager = antiASNManager;
        this.antiProxyManager = antiProxyManager;
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // The utility executor exists only when the item-frame direction threshold is not -1; it
        // has one minimum-priority thread, so submitted tasks run one at a time.
        if (AntibotSettings.IMP.ANTIBOT.DIMENSION.ITEM_FRAME.PLAYER_DIRECTION_THRESHOLD != -1) {
            this.executor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setNameFormat("NullCordX-AntiBot-Utils-%d").setPriority(Thread.MIN_PRIORITY).build());
        }
        // Type 1 gives AveragePingCheck(false), 2 gives AveragePingCheck(true), 3 gives a new
        // MaximumPingCheck per call, and any other value, e.g. 0 or 5, falls back to the shared
        // NonePingCheck.
        int type = AntibotSettings.IMP.ANTIBOT.UNSTABLE_PING_CHECK.TYPE;
        if (type == 1) {
            pingCheckFactory = () -> new AveragePingCheck(false);
        } else if (type == 2) {
            pingCheckFactory = () -> new AveragePingCheck(true);
        } else if (type == 3) {
            pingCheckFactory = MaximumPingCheck::new;
        } else {
            pingCheckFactory = () -> NonePingCheck.INSTANCE;
        }
        // Cleanup is scheduled on each load whatever the other settings are.
        scheduleFilterCleanup();
    }

    @Override
    protected void onUnload() {
        if (executor != null) {
            try {
                executor.shutdown();
                // Blocks for at most five seconds and does not inspect the result, so the field is
                // cleared even if queued tasks are still running; if the wait is interrupted, the
                // catch logs it and the field keeps its value.
                executor.awaitTermination(5L, TimeUnit.SECONDS);
                executor = null;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error during executor shutdown", e);
            }
        }
    }

    @Override
    public AntiBotCheckResult isNeedCheck(PendingConnection connection) {
        // A non-null result from the custom handler wins outright; a null result falls through to
        // the built-in rules below.
        if (customNeedCheckHandler != null) {
            AntiBotCheckResult result = customNeedCheckHandler.isNeedCheck(connection);
            if (result != null) {
                return result;
            }
        }
        // Bedrock connections arriving through Geyser and Java connections have separate enable
        // switches.
        boolean enabledCheck = connection.isGeyser() ? AntibotSettings.IMP.ANTIBOT.MODES.BEDROCK.ENABLED : AntibotSettings.IMP.ANTIBOT.MODES.JAVA.ENABLED;
        if (!enabledCheck) {
            return AntiBotCheckResultType.DISABLED;
        }
        String userName = connection.getName();
        //Whitelist check
        if (userManager.getWhitelistedUser(userName) != null) {
            // Whitelisted names skip everything else, including the IP, mode and cache rules that
            // follow.
            return AntiBotCheckResultType.WHITELISTED;
        }
        InetAddress inetAddress = connection.getAddress().getAddress();
        // Ignored addresses are exempt even for names that have never joined.
        if (antiBotCheckLimiter.isIgnoredIp(inetAddress)) {
            return AntiBotCheckResultType.IGNORED_IP;
        }
        // In attack-only mode, every non-whitelisted, non-ignored connection is let through while
        // no attack is flagged.
        if (AntibotSettings.IMP.ANTIBOT.CONNECT_TO_FILTER_ONLY_ON_ATTACK.ENABLED) {
            if (!nullCordX.isUnderBotAttack()) {
                return AntiBotCheckResultType.ALLOWED_DUE_TO_MODE;
            }
        }
        //Check cached user data
        CachedUserData userFilter = userManager.getCachedUser(userName.toLowerCase());
        // The cache is looked up by lowercase name, so "Steve" and "steve" share one record, and a
        // name with no record counts as a first join.
        if (userFilter == null) {
            return AntiBotCheckResultType.FIRST_JOIN;
        }
        // The always-check branch applies permanently with ALWAYS_CHECK, or only during an attack
        // with ALWAYS_CHECK_ON_ATTACK.
        if (AntibotSettings.IMP.ANTIBOT.ALWAYS_CHECK || (AntibotSettings.IMP.ANTIBOT.ALWAYS_CHECK_ON_ATTACK && nullCordX.isUnderBotAttack())) {
            // An offline-mode connection is denied here unless REJOIN_AFTER_CHECK is 1, or is 0
            // during an attack; for example, -1 always denies it, and 0 outside an attack denies
            // it too.
            if (!connection.isOnlineMode() && AntibotSettings.IMP.ANTIBOT.REJOIN_AFTER_CHECK != 1 && (AntibotSettings.IMP.ANTIBOT.REJOIN_AFTER_CHECK != 0 || !nullCordX.isUnderBotAttack())) {
                return AntiBotCheckResultType.ALWAYS_DENY;
            }
            if (!userFilter.isAllowJoin()) {
                return AntiBotCheckResultType.ALWAYS_DENY;
            }
            // The join permission is consumed: after one ALWAYS_ALLOW, the next connection of this
            // user in this branch gets ALWAYS_DENY until something sets the flag true again.
            userFilter.setAllowJoin(false);
            return AntiBotCheckResultType.ALWAYS_ALLOW;
        }
        String address = inetAddress.getHostAddress();
        // The stored IP is compared with the current textual host address ignoring case, so any
        // other address forces a re-check.
        if (AntibotSettings.IMP.ANTIBOT.CHECK_PLAYER_ON_IP_CHANGE) {
            if (!userFilter.getIp().equalsIgnoreCase(address)) {
                return AntiBotCheckResultType.CHANGED_IP;
            }
        }
        // NONE means no rule above fired for this known user.
        return AntiBotCheckResultType.NONE;
    }

    /**
     * REJOIN_AFTER_CHECK 1 always sends to the filter with the rejoin flag; 0 does so only during
     * an attack; -1 and every other value, and 0 outside an attack, start the anti-bot login
     * process instead.
     */
    public void startConfiguredAntiBot(String name, InitialHandler initialHandler, AntiBotCheckResult antiBotCheckResultType) {
        if (AntibotSettings.IMP.ANTIBOT.REJOIN_AFTER_CHECK == 1) {
            initialHandler.connectToAntiBotFilter(name, antiBotCheckResultType, true);
        } else if (AntibotSettings.IMP.ANTIBOT.REJOIN_AFTER_CHECK == -1) {
            initialHandler.startLoginProcessForAntiBot(name, antiBotCheckResultType);
        } else if (AntibotSettings.IMP.ANTIBOT.REJOIN_AFTER_CHECK == 0 && nullCordX.isUnderBotAttack()) {
            initialHandler.connectToAntiBotFilter(name, antiBotCheckResultType, true);
        } else {
            initialHandler.startLoginProcessForAntiBot(name, antiBotCheckResultType);
        }
    }

    /**
     * Checks run in a fixed order, and each rejection kicks and returns, so later checks and the
     * delayed login never run for a rejected connection.
     */
    public void handleLoginRequest(InitialHandler initialHandler) throws Exception {
        InetAddress address = initialHandler.getAddress().getAddress();
        //Many checks
        if (antiBotCheckLimiter.isEnabled()) {
            // Consulted only while the limiter is enabled; when it is disabled, repeated checks
            // from one address are not limited here.
            AddressLimitResult addressLimitResult = antiBotCheckLimiter.getManyCheckResult(address);
            if (nullCordX.canSendDebugLog()) {
                nullCordX.sendDebugLog("Returned many check result for address " + address.getHostAddress() + ": " + addressLimitResult.name());
            }
            // Any result other than ALLOW kicks; MANY_DIFFERENT_NICKNAMES maps to
            // MANY_CHECKS_DIFFERENT and every other non-allow result to MANY_CHECKS_SAME.
            if (addressLimitResult != AddressLimitResult.ALLOW) {
                KickType kickType = KickType.MANY_CHECKS_SAME;
                if (addressLimitResult == AddressLimitResult.MANY_DIFFERENT_NICKNAMES) {
                    kickType = KickType.MANY_CHECKS_DIFFERENT;
                }
                kickPlayerWithReason(address, initialHandler, kickType, "Rate-limited bot check: " + addressLimitResult.name(), AntibotSettings.IMP.ANTIBOT.MANY_CHECKS.BLACKLIST_ADDRESS);
                return;
            }
        }
        //Check address spoof
        if (antiBotDirectConnection.isEnabled() && antiBotDirectConnection.isDirectConnected(initialHandler)) {
            kickPlayerWithReason(address, initialHandler, KickType.DIRECT_CONNECTION, "Direct-connection spoof", AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.BLACKLIST_ADDRESS_IF_DETECTED);
            return;
        }
        //Check country address
        if (antiCountryManager.canUseFastCacheCheck(initialHandler.isGeyser())) {
            CachedDataChecker<CountryResultData> cachedCountryChecker = antiCountryManager.getCheckerByAddress(address);
            if (cachedCountryChecker != null) {
                CountryResultData countryResultData = cachedCountryChecker.getCachedResult();
                if (nullCordX.canSendDebugLog()) {
                    nullCordX.sendDebugLog("Country cached result for address '" + address.getHostAddress() + "': " + countryResultData);
                }
                MaxMindResult result = countryResultData.getResult();
                if (result == MaxMindResult.SUCCESSFULLY) {
                    String countryISO = countryResultData.getCountryISO();
                    if (countryISO != null) {
                        if (antiCountryManager.isBlacklistedCountryISO(countryISO)) {
                            kickPlayerWithReason(address, initialHandler, KickType.COUNTRY, "Blacklisted country", AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.BLACKLIST_ADDRESS_IF_DETECTED);
                            return;
                        }
                    }
                }
            }
        }
        //Check asn address
        if (antiASNManager.canUseFastCacheCheck(initialHandler.isGeyser())) {
            CachedDataChecker<ASNResultData> cachedASNChecker = antiASNManager.getCheckerByAddress(address);
            if (cachedASNChecker != null) {
                ASNResultData asnResultData = cachedASNChecker.getCachedResult();
                if (nullCordX.canSendDebugLog()) {
                    nullCordX.sendDebugLog("ASN cached result for address '" + address.getHostAddress() + "': " + asnResultData);
                }
                MaxMindResult result = asnResultData.getResult();
                if (result == MaxMindResult.SUCCESSFULLY) {
                    Long asn = asnResultData.getAsn();
                    if (asn != null) {
                        if (antiASNManager.isBlacklistedASN(asn)) {
                            kickPlayerWithReason(address, initialHandler, KickType.ASN, "Blacklisted asn", AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.BLACKLIST_ADDRESS_IF_DETECTED);
                            return;
                        }
                    }
                }
            }
        }
        //Check proxy address
        if (antiProxyManager.canUseFastCacheCheck(initialHandler.isGeyser())) {
            CachedProxyCheckerImpl cachedProxyChecker = antiProxyManager.getCheckerByAddress(address);
            if (cachedProxyChecker != null) {
                ProxyResult result = cachedProxyChecker.getCachedResult();
                if (nullCordX.canSendDebugLog()) {
                    nullCordX.sendDebugLog("Proxy cached result for address '" + address.getHostAddress() + "': " + result);
                }
                if (result == ProxyResult.DETECTED) {
                    kickPlayerWithReason(address, initialHandler, KickType.PROXY, "Proxy detected", AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.BLACKLIST_ADDRESS_IF_DETECTED);
                    return;
                }
            }
        }
        //Check already connected player
        if (userManager.isUserOnChecking(initialHandler.getName())) {
            kickPlayerWithReason(address, initialHandler, KickType.ALREADY_CONNECTED, "Already connected", false);
            return;
        }
        if (nullCordX.canChangeTimeoutForInitConnection()) {
            // Swaps the pipeline handler named "timeout" for a read timeout using the proxy's
            // configured timeout in milliseconds; Netty's replace throws if no handler has that
            // name.
            initialHandler.getCh().getHandle().pipeline().replace("timeout", "timeout", new ReadTimeoutHandler(BungeeCord.getInstance().config.getTimeout(), TimeUnit.MILLISECONDS));
        }
        if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog("Player " + initialHandler.getName() + ". Original address: '" + initialHandler.getTrueAddress().getAddress().getHostAddress() + "'. Current address: '" + initialHandler.getAddress().getAddress().getHostAddress() + "'. Protocol: " + initialHandler.getVersion() + ". Is geyser? " + initialHandler.isGeyser());
        }
        // Connections that passed every check continue with this manager passed along.
        initialHandler.delayedHandleLoginRequest(nullCordX, this);
    }

    /**
     * The kick packet always uses the default language and the LOGIN protocol state at the
     * client's version, and the blocked-connection statistic is counted whether or not the address
     * is blacklisted.
     */
    private void kickPlayerWithReason(InetAddress address, InitialHandler initialHandler, KickType kickType, String reason, boolean blacklist) {
        cachedPacketManager.getCachedMessagesByLanguage(languageManager.getDefaultLanguage()).sendKickPacket(kickType, initialHandler.getCh(), Protocol.LOGIN, initialHandler.getVersion());
        // The antibot log line is written only when not blacklisting, so each rejection produces
        // either a blacklist entry or a log line, not both.
        if (blacklist) {
            blacklistManager.blackList(address, reason);
        } else if (nullCordX.canSendAntibotLog()) {
            nullCordX.sendAntibotLog("Closed address > " + address.getHostAddress() + " by " + reason);
        }
        statisticsManager.addBlockedConnectionPerSecond();
    }

    public boolean checkBigPing(long ping) {
        // Compares a single ping against the absolute maximum from the unstable-ping settings.
        return checkPing(ping, AntibotSettings.IMP.ANTIBOT.UNSTABLE_PING_CHECK.MAX_PING);
    }

    public boolean checkBigPingAdvanced(long ping) {
        // Same gating as checkBigPing, but against the advanced maximum difference, so the value
        // passed should be a ping difference.
        return checkPing(ping, AntibotSettings.IMP.ANTIBOT.UNSTABLE_PING_CHECK.ADVANCED.MAX_DIFFERENCE);
    }

    private boolean checkPing(long ping, long maxValue) {
        // MODE -1 never flags, 1 always checks, 0 checks only during an attack, and any other
        // value never flags.
        if (AntibotSettings.IMP.ANTIBOT.UNSTABLE_PING_CHECK.MODE == -1) {
            return false;
        }
        if (AntibotSettings.IMP.ANTIBOT.UNSTABLE_PING_CHECK.MODE != 1) {
            if (AntibotSettings.IMP.ANTIBOT.UNSTABLE_PING_CHECK.MODE != 0 || !nullCordX.isUnderBotAttack()) {
                return false;
            }
        }
        // The bound is inclusive: with a maximum of 300, a ping of 300 is flagged and 299 is not.
        return ping >= maxValue;
    }

    public void submitUtilsTask(Runnable task) {
        // Tasks submitted while no executor exists are dropped without running or any error.
        if (executor == null) return;
        executor.execute(task);
    }

    private void scheduleFilterCleanup() {
        int interval = AntibotSettings.IMP.ANTIBOT.SCHEDULE_TASK_INTERVAL;
        // The interval is in milliseconds, and zero or negative settings are clamped to 1 ms.
        if (interval <= 0) {
            interval = 1;
        }
        localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
            @Override
            public void doTask() {
                // Timed-out users are removed before the same-address pass runs, so they no longer
                // count toward an address's total.
                checkTimeoutTask();
                checkSameAddressTask();
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    private void checkTimeoutTask() {
        // Names are collected first and removed afterwards so the user collection is not modified
        // during iteration; the finally block still removes those found before an exception.
        Set<String> toRemoveSet = new HashSet<>();
        try {
            long currTime = System.currentTimeMillis();
            for (VirtualConnector user : userManager.getAllCheckingUsers()) {
                String name = user.getName();
                //Is connected?
                if (!user.isConnected() || user.isCompleted()) {
                    // Disconnected or finished users are removed without a kick message.
                    toRemoveSet.add(name);
                } else {
                    AbstractChecking checking = user.getCurrentChecking();
                    //Timeout
                    if (currTime > user.getTimeoutTime()) {
                        // The reason names the current check when there is one, otherwise it is
                        // just "Timeout".
                        user.kick(KickType.TIMED_OUT, "Timeout" + (checking != null ? " while " + checking.getName() + " check" : ""));
                        toRemoveSet.add(name);
                    } else {
                        // Users still within their deadline get their per-tick processing.
                        user.onScheduledTask();
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to handle timeout", e);
        } finally {
            for (String remove : toRemoveSet) {
                userManager.removeConnection(remove);
            }
        }
    }

    private void checkSameAddressTask() {
        Set<String> toRemoveSet = new HashSet<>();
        try {
            for (Map.Entry<InetAddress, List<VirtualConnector>> entry : findSameConnectedAddresses().entrySet()) {
                List<VirtualConnector> users = entry.getValue();
                // The limit is exclusive: with a limit of 2, three users on one address are all
                // kicked, including the earliest, while two are left alone.
                if (users.size() > AntibotSettings.IMP.ANTIBOT.MAX_SAME_ADDRESS_LIMIT) {
                    for (VirtualConnector user : users) {
                        user.kick(KickType.FAILED_CHECK, "Exceeded ip address limit");
                        toRemoveSet.add(user.getName());
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to calculate same addresses", e);
        } finally {
            for (String remove : toRemoveSet) {
                userManager.removeConnection(remove);
            }
        }
    }

    public Map<InetAddress, List<VirtualConnector>> findSameConnectedAddresses() {
        // Builds a fresh map on each call, grouping every user under checking by InetAddress, so
        // callers may modify the result freely.
        Map<InetAddress, List<VirtualConnector>> usersByAddress = new HashMap<>();
        for (VirtualConnector user : userManager.getAllCheckingUsers()) {
            List<VirtualConnector> list = usersByAddress.computeIfAbsent(user.getAddress().getAddress(), v -> new ArrayList<>());
            list.add(user);
        }
        return usersByAddress;
    }

    public LanguageManagerImpl getLanguageManager() {
        return languageManager;
    }

    public LocalScheduler getLocalScheduler() {
        return localScheduler;
    }

    public StatisticsManagerImpl getStatisticsManager() {
        return statisticsManager;
    }

    public UserManagerImpl getUserManager() {
        return userManager;
    }

    public CachedPacketManagerImpl getCachedPacketManager() {
        return cachedPacketManager;
    }

    public AntiBotCheckLimiter getAntiBotCheckLimiter() {
        return antiBotCheckLimiter;
    }

    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }

    public AntiBotAttributesLimiter getAntiBotAttributesLimiter() {
        return antiBotAttributesLimiter;
    }

    public AntiBotDirectConnection getAntiBotDirectConnection() {
        return antiBotDirectConnection;
    }

    public AntiCountryManagerImpl getAntiCountryManager() {
        return antiCountryManager;
    }

    public AntiASNManagerImpl getAntiASNManager() {
        return antiASNManager;
    }

    public AntiProxyManagerImpl getAntiProxyManager() {
        return antiProxyManager;
    }

    public PingCheckFactory getPingCheckFactory() {
        return pingCheckFactory;
    }

    /**
     * Null unless the item-frame threshold setting enabled the executor and onUnload has not
     * cleared it.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public CustomNeedCheckHandler getCustomNeedCheckHandler() {
        return customNeedCheckHandler;
    }

    @Override
    public void setCustomNeedCheckHandler(CustomNeedCheckHandler customNeedCheckHandler) {
        this.customNeedCheckHandler = customNeedCheckHandler;
    }
}
