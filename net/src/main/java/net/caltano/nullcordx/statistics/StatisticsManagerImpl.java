/*
 * Collects proxy-wide statistics and serves them through the StatisticsManager getters: per-second
 * connection, ping and blocked-connection rates, lifetime totals, upstream and downstream network
 * rates, and three attack detectors for bot, ping and spam traffic. Callers record events through
 * the add methods. A single-thread scheduler then calls handle on every rate and network tracker
 * once a second, and runs the protection-check, counter and event steps on each detector. onLoad
 * gives the detectors their thresholds from settings before starting the timer, and onUnload stops
 * it. The static helpers turn CPU load and byte counts into display strings, using § colour codes
 * for CPU.
 */
package net.caltano.nullcordx.statistics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.api.StatisticsManager;
import net.caltano.nullcordx.api.events.BotAttackDetectedEvent;
import net.caltano.nullcordx.api.events.BotAttackEndedEvent;
import net.caltano.nullcordx.api.events.PingAttackDetectedEvent;
import net.caltano.nullcordx.api.events.PingAttackEndedEvent;
import net.caltano.nullcordx.api.events.SpamAttackDetectedEvent;
import net.caltano.nullcordx.api.events.SpamAttackEndedEvent;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.netty.ChannelStatisticsAndPacketLimiterUpstreamHandler;
import net.caltano.nullcordx.netty.ChannelStatisticsDownstreamHandler;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class StatisticsManagerImpl extends ManagerComponent implements StatisticsManager {
    private final PerSecondStatistics connectionsPerSecond = new PerSecondStatistics();
    private final PerSecondStatistics pingsPerSecond = new PerSecondStatistics();
    private final PerSecondStatistics blockedConnectionsPerSecond = new PerSecondStatistics();

    private final LongAdder totalConnections = new LongAdder();
    private final LongAdder totalBlocked = new LongAdder();

    private final NetworkStatisticsImpl upstreamNetworkStatistics = new NetworkStatisticsImpl();
    private final NetworkStatisticsImpl downstreamNetworkStatistics = new NetworkStatisticsImpl();

    /**
     * Java runs field initializers after the ManagerComponent constructor returns, so
     * this.nullCordX is read once the superclass constructor has finished. Each supplier builds
     * its event stamped with the time it is called.
     */
    private final CountedAttackStatistics botStatistics = new CountedAttackStatistics(
            this.nullCordX,
            "Bot",
            () -> new BotAttackDetectedEvent(System.currentTimeMillis()),
            () -> new BotAttackEndedEvent(System.currentTimeMillis())
    );

    private final CountedAttackStatistics pingStatistics = new CountedAttackStatistics(
            this.nullCordX,
            "Ping",
            () -> new PingAttackDetectedEvent(System.currentTimeMillis()),
            () -> new PingAttackEndedEvent(System.currentTimeMillis())
    );

    /**
     * The spam detector takes two extra callbacks. The first clears the five debug log flags and
     * the second sets them back, and both act only while ALWAYS_ENABLED_UNTIL_SPAM_ATTACK is on.
     */
    private final CountedAttackStatistics spamStatistics = new CountedAttackStatistics(
            this.nullCordX,
            "Spam",
            () -> new SpamAttackDetectedEvent(System.currentTimeMillis()),
            () -> new SpamAttackEndedEvent(System.currentTimeMillis()),
            () -> {
                if (ConfigSettings.IMP.LOGS.ALWAYS_ENABLED_UNTIL_SPAM_ATTACK) {
                    this.logger.log(Level.WARNING, "Disabling all debug logs...");
                    ConfigSettings.IMP.LOGS.PRINT_FULL_STACKTRACES = false;
                    ConfigSettings.IMP.LOGS.PRINT_HANDLER_BOSS_EXCEPTIONS = false;
                    ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG = false;
                    ConfigSettings.IMP.LOGS.PRINT_PING_HANDLER_EXCEPTIONS = false;
                    ConfigSettings.IMP.LOGS.PRINT_SERVER_CONNECTING_EXCEPTIONS = false;
                }
            },
            () -> {
                if (ConfigSettings.IMP.LOGS.ALWAYS_ENABLED_UNTIL_SPAM_ATTACK) {
                    this.logger.log(Level.WARNING, "Enabling all debug logs...");
                    ConfigSettings.IMP.LOGS.PRINT_FULL_STACKTRACES = true;
                    ConfigSettings.IMP.LOGS.PRINT_HANDLER_BOSS_EXCEPTIONS = true;
                    ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG = true;
                    ConfigSettings.IMP.LOGS.PRINT_PING_HANDLER_EXCEPTIONS = true;
                    ConfigSettings.IMP.LOGS.PRINT_SERVER_CONNECTING_EXCEPTIONS = true;
                }
            }
    );

    private ScheduledExecutorService updateStatsTimer;

    @Inject
    public StatisticsManagerImpl(final NullCordXLogger logger, final NullCordXImpl nullCordX) {
        super(logger, nullCordX, "StatisticsManager");
    }

    @Override
    protected void onLoad(final ForkJoinPool executor) {
        this.botStatistics.load(
                AntibotSettings.IMP.ANTIBOT.BOT_ATTACK_DETECTION.BOT_THRESHOLD,
                AntibotSettings.IMP.ANTIBOT.BOT_ATTACK_DETECTION.BOT_PROTECTION_TIME,
                AntibotSettings.IMP.ANTIBOT.BOT_ATTACK_DETECTION.BOT_THRESHOLD_TIME
        );

        this.pingStatistics.load(
                MotdSettings.IMP.MOTD.PING_ATTACK_DETECTION.PING_THRESHOLD,
                MotdSettings.IMP.MOTD.PING_ATTACK_DETECTION.PING_PROTECTION_TIME,
                MotdSettings.IMP.MOTD.PING_ATTACK_DETECTION.PING_THRESHOLD_TIME
        );

        this.spamStatistics.load(
                ConfigSettings.IMP.PROTECTION.SPAM_ATTACK_DETECTION.SPAM_THRESHOLD,
                ConfigSettings.IMP.PROTECTION.SPAM_ATTACK_DETECTION.SPAM_PROTECTION_TIME,
                ConfigSettings.IMP.PROTECTION.SPAM_ATTACK_DETECTION.SPAM_THRESHOLD_TIME
        );

        // Forces the flags on at startup, the same state the second spam callback restores.
        if (ConfigSettings.IMP.LOGS.ALWAYS_ENABLED_UNTIL_SPAM_ATTACK) {
            this.logger.log(Level.WARNING, "Enabling all debug logs on startup...");
            ConfigSettings.IMP.LOGS.PRINT_FULL_STACKTRACES = true;
            ConfigSettings.IMP.LOGS.PRINT_HANDLER_BOSS_EXCEPTIONS = true;
            ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG = true;
            ConfigSettings.IMP.LOGS.PRINT_PING_HANDLER_EXCEPTIONS = true;
            ConfigSettings.IMP.LOGS.PRINT_SERVER_CONNECTING_EXCEPTIONS = true;
        }

        // The timer starts last, so every detector has its thresholds before the first tick.
        this.loadUpdateTimer();
    }

    @Override
    protected void onUnload() {
        this.unloadUpdateTimer();
    }

    /**
     * A blocked connection counts toward both the per-second rate and the lifetime total, as does
     * a connection in addConnectionPerSecond. Pings feed only a rate.
     */
    public void addBlockedConnectionPerSecond() {
        this.blockedConnectionsPerSecond.increment();
        this.totalBlocked.increment();
    }

    public void addConnectionPerSecond() {
        this.connectionsPerSecond.increment();
        this.totalConnections.increment();
    }

    public void addPingPerSecond() {
        this.pingsPerSecond.increment();
    }

    @Override
    public long getBotCounter() {
        return this.botStatistics.getCounter();
    }

    @Override
    public long getBotCounterEver() {
        // The "Ever" getters return the highest value recorded rather than the current one.
        return this.botStatistics.getMaxValueEver();
    }

    @Override
    public long getPingCounter() {
        return this.pingStatistics.getCounter();
    }

    @Override
    public long getPingCounterEver() {
        return this.pingStatistics.getMaxValueEver();
    }

    @Override
    public long getSpamCounter() {
        return this.spamStatistics.getCounter();
    }

    @Override
    public long getSpamCounterEver() {
        return this.spamStatistics.getMaxValueEver();
    }

    @Override
    public long getConnectionsPerSecond() {
        return this.connectionsPerSecond.getValue();
    }

    @Override
    public long getConnectionsPerSecondEver() {
        return this.connectionsPerSecond.getMaxValue();
    }

    @Override
    public long getPingsPerSecond() {
        return this.pingsPerSecond.getValue();
    }

    @Override
    public long getPingsPerSecondEver() {
        return this.pingsPerSecond.getMaxValue();
    }

    @Override
    public long getBlockedConnectionsPerSecond() {
        return this.blockedConnectionsPerSecond.getValue();
    }

    @Override
    public long getBlockedConnectionsPerSecondEver() {
        return this.blockedConnectionsPerSecond.getMaxValue();
    }

    @Override
    public long getTotalConnections() {
        return this.totalConnections.sum();
    }

    @Override
    public long getTotalBlocked() {
        return this.totalBlocked.sum();
    }

    @Override
    public long getOpenedUpstreamConnections() {
        // Open connection counts are read from static adders in the netty handlers, so reset does
        // not clear them.
        return ChannelStatisticsAndPacketLimiterUpstreamHandler.OPENED_CONNECTIONS.sum();
    }

    @Override
    public long getOpenedDownstreamConnections() {
        return ChannelStatisticsDownstreamHandler.OPENED_CONNECTIONS.sum();
    }

    /**
     * Clears rates, totals, network figures and detector state but leaves the update timer
     * running.
     */
    public void reset() {
        this.connectionsPerSecond.reset();
        this.pingsPerSecond.reset();
        this.blockedConnectionsPerSecond.reset();

        this.totalConnections.reset();
        this.totalBlocked.reset();

        this.upstreamNetworkStatistics.reset();
        this.downstreamNetworkStatistics.reset();

        this.botStatistics.reset();
        this.pingStatistics.reset();
        this.spamStatistics.reset();
    }

    private void loadUpdateTimer() {
        // Guard so a second load does not create a second scheduler.
        if (this.updateStatsTimer != null) {
            return;
        }

        this.updateStatsTimer = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("NullCordX-StatisticsUpdater-%d").build());
        this.updateStatsTimer.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
            @Override
            public void doTask() {
                // Runs every second after a 1 s initial delay. Rates are handled first, then each
                // detector runs protection check, counter and event in that fixed order.
                connectionsPerSecond.handle();
                pingsPerSecond.handle();
                blockedConnectionsPerSecond.handle();

                upstreamNetworkStatistics.handle();
                downstreamNetworkStatistics.handle();

                botStatistics.handleProtectionCheck();
                botStatistics.handleCounter();
                botStatistics.handleEvent();

                pingStatistics.handleProtectionCheck();
                pingStatistics.handleCounter();
                pingStatistics.handleEvent();

                spamStatistics.handleProtectionCheck();
                spamStatistics.handleCounter();
                spamStatistics.handleEvent();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void unloadUpdateTimer() {
        if (this.updateStatsTimer == null) {
            return;
        }

        try {
            this.updateStatsTimer.shutdown();
            // Waits up to 5 seconds for a tick in progress. An interrupt is logged and the field
            // is still cleared, so loadUpdateTimer can create a new scheduler later.
            this.updateStatsTimer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            this.logger.log(Level.SEVERE, "Error during shutdown update stats timer", e);
        }
        this.updateStatsTimer = null;
    }

    /**
     * Reads the com.sun.management bean and scales the 0 to 1 load to percent. Catching Throwable
     * also turns a failed cast or a missing method into "Not available: " plus the message. A
     * negative reading means the value is not available. Example: 0.237 becomes 23.7, which
     * formats as "§f23.7%".
     */
    public static String getProcessorUsage(final boolean system) {
        double cpuUsage;
        try {
            final OperatingSystemMXBean systemBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            cpuUsage = (system ? systemBean.getCpuLoad() : systemBean.getProcessCpuLoad()) * 100D;
        } catch (final Throwable t) {
            return "Not available: " + t.getMessage();
        }

        final String usage;
        if (cpuUsage < 0) {
            usage = "Not available";
        } else {
            usage = getCpuFormat(cpuUsage, new DecimalFormat("#.#"));
        }

        return usage;
    }

    /**
     * Picks a Minecraft colour by band: up to 15 gray (§7), up to 45 white (§f), up to 75 red
     * (§c), up to 100 dark red (§4). Values above 100 fall back to gray, and NaN fails every
     * comparison and also ends up gray.
     */
    public static String getCpuFormat(final double cpu, final DecimalFormat df) {
        if (cpu <= 15.0D) {
            return "§7" + df.format(cpu) + "%";
        } else if (cpu <= 45.0D) {
            return "§f" + df.format(cpu) + "%";
        } else if (cpu <= 75.0D) {
            return "§c" + df.format(cpu) + "%";
        } else if (cpu <= 100.0D) {
            return "§4" + df.format(cpu) + "%";
        }

        return "§7" + df.format(cpu) + "%";
    }

    public static String bytesIntoHumanReadable(long bytes) {
        return bytesIntoHumanReadable(bytes, false);
    }

    /**
     * When ki is set, the count is multiplied by 8 before scaling and the i-suffixed labels are
     * used. Both modes step by 1024. Example: 1536 gives "1.5 KB" and with ki becomes 12288,
     * giving "12 KiB". Negative input matches no range and returns e.g. "-5 Bites".
     */
    public static String bytesIntoHumanReadable(long bytes, final boolean ki) {
        if (ki) {
            bytes *= 8;
        }

        final double kilobyte = 1024;
        final double megabyte = kilobyte * 1024;
        final double gigabyte = megabyte * 1024;
        final double terabyte = gigabyte * 1024;

        // "#.##" keeps at most two decimals and drops trailing zeros, so 1.50 prints as "1.5".
        final DecimalFormat df = new DecimalFormat("#.##");

        if ((bytes >= 0) && (bytes < kilobyte)) {
            return bytes + (ki ? " Bi" : " B");
        } else if ((bytes >= kilobyte) && (bytes < megabyte)) {
            return df.format(bytes / kilobyte) + (ki ? " KiB" : " KB");
        } else if ((bytes >= megabyte) && (bytes < gigabyte)) {
            return df.format(bytes / megabyte) + (ki ? " MiB" : " MB");
        } else if ((bytes >= gigabyte) && (bytes < terabyte)) {
            return df.format(bytes / gigabyte) + (ki ? " GiB" : " GB");
        } else if (bytes >= terabyte) {
            return df.format(bytes / terabyte) + (ki ? " TiB" : " TB");
        } else {
            return bytes + " Bites";
        }
    }

    @Override
    public NetworkStatisticsImpl getUpstreamNetworkStatistics() {
        return this.upstreamNetworkStatistics;
    }

    @Override
    public NetworkStatisticsImpl getDownstreamNetworkStatistics() {
        return this.downstreamNetworkStatistics;
    }

    public CountedAttackStatistics getBotStatistics() {
        return this.botStatistics;
    }

    public CountedAttackStatistics getPingStatistics() {
        return this.pingStatistics;
    }

    public CountedAttackStatistics getSpamStatistics() {
        return this.spamStatistics;
    }
}
