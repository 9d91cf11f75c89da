/*
 * Periodically re-resolves each backend server's host name. When a resolved IP differs from the
 * stored one, it logs the change and asks BungeeCord to update its server IPs. onLoad starts a
 * single-thread scheduler only when the feature is enabled in configuration, and onUnload stops
 * it.
 */
package net.caltano.nullcordx.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.Data;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.Util;
import net.md_5.bungee.api.config.ServerInfo;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class DynamicDNS extends ManagerComponent {
    /**
     * Null while disabled or unloaded; onUnload checks it, so unloading without a prior load does
     * nothing.
     */
    private ScheduledExecutorService timer = null;

    @Inject
    public DynamicDNS(NullCordXLogger logger, NullCordXImpl nullCordX) {
        super(logger, nullCordX, "DynamicDNS");
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        if (!ConfigSettings.IMP.DYNAMIC_DNS.ENABLED) {
            logger.log(Level.INFO, componentName + " disabled by configuration!");
            return;
        }

        // The cooldown is in milliseconds and serves both as the initial delay and as the delay
        // between checks.
        int time = ConfigSettings.IMP.DYNAMIC_DNS.CHECK_COOLDOWN;
        this.timer = Executors.newScheduledThreadPool(
                1,
                new ThreadFactoryBuilder()
                        .setNameFormat("NullCordX-DynamicDNS-%d")
                        .build()
        );
        // Wrapping the check in SafeScheduledTask keeps a thrown exception from cancelling the
        // fixed-delay schedule, which would otherwise happen.
        timer.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
            @Override
            public void doTask() {
                FindData data = findDifferendIp();
                if (data != null) {
                    logger.log(Level.WARNING, "It seems that '" + data.getCurrentIp() + "' of " +
                            "server '" + data.getServerName() + "' has been changed to '" + data.getNewIp() +
                            "' (DNS changed?), updating server list...");
                    // One detected change triggers the update; the remaining servers are not
                    // checked on that run.
                    BungeeCord.getInstance().getConfig().updateServerIPs();
                }
            }
        }, time, time, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onUnload() {
        if (timer != null) {
            try {
                timer.shutdown();
                // Waits up to five seconds for an in-progress check before unload continues.
                timer.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "Failed to shutdown timer", e);
            }
        }

        timer = null;
    }

    /**
     * Returns the first server whose IP changed, or null if none did, walking a copy of the server
     * map.
     */
    private static FindData findDifferendIp() {
        for (ServerInfo info : BungeeCord.getInstance().getServersCopy().values()) {
            InetSocketAddress currentAddress = info.getAddress();
            InetAddress currentInetAddress = currentAddress.getAddress();
            // A server whose stored address never resolved has no IP to compare, so it is skipped.
            if (currentInetAddress == null) {
                continue;
            }

            // Builds a new address from the stored host name and port, e.g. "host:25565", to
            // compare against the stored IP.
            InetSocketAddress updatedIp = (InetSocketAddress) Util.getAddr(currentAddress.getHostName() + ":" + currentAddress.getPort());
            InetAddress updatedInetAddress = updatedIp.getAddress();
            if (updatedInetAddress == null) {
                continue;
            }

            String currentIp = currentInetAddress.getHostAddress();
            String newIp = updatedInetAddress.getHostAddress();

            // Compared as textual IPs, so a host that still resolves to the same address is not
            // reported.
            if (!newIp.equals(currentIp)) {
                return new FindData(info.getName(), currentIp, newIp);
            }
        }

        return null;
    }

    @Data
    private static final class FindData {
        private final String serverName;
        private final String currentIp;
        private final String newIp;
    }
}
