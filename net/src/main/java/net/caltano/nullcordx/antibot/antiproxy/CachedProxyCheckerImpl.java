package net.caltano.nullcordx.antibot.antiproxy;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import lombok.Data;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.antibot.antiproxy.CachedProxyChecker;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.api.antibot.antiproxy.services.AbstractAntiProxyService;
import net.caltano.nullcordx.api.antibot.antiproxy.services.ProxyServiceCheckFailedException;
import net.caltano.nullcordx.config.AntibotSettings;

@Data
public class CachedProxyCheckerImpl implements CachedProxyChecker {

    private final NullCordXImpl nullCordX;
    private final InetAddress inetAddress;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Stays NONE until checkAll has run, so callers can tell "not checked yet" apart from a real
     * verdict.
     */
    private ProxyResult cachedResult = ProxyResult.NONE;

    /**
     * Check ip with the given anti proxy services and cache the result
     *
     * @param abstractAntiProxyServices anti proxy services
     */
    @Override
    public void checkAll(List<AbstractAntiProxyService> abstractAntiProxyServices) {
        // The whole list is consulted on every call; the previous cachedResult is simply
        // overwritten.
        this.cachedResult = detectProxy(abstractAntiProxyServices);
    }

    /**
     * Checks the ip in the given services in order, until one detects it
     *
     * @param checkServices services for check
     * @return the first detection or error, or ALLOWED if every service allows the ip
     */
    private ProxyResult detectProxy(List<AbstractAntiProxyService> checkServices) {
        for (AbstractAntiProxyService abstractAntiProxyService : checkServices) {
            try {
                if (nullCordX.canSendDebugLog()) {
                    nullCordX.sendDebugLog("Trying to check ip " + inetAddress.getHostAddress() + " in service " + abstractAntiProxyService.getName());
                }
                ProxyResult result = abstractAntiProxyService.checkProxy(inetAddress);
                if (nullCordX.canSendDebugLog()) {
                    nullCordX.sendDebugLog("Ip " + inetAddress.getHostAddress() + " successfully checked in service " + abstractAntiProxyService.getName() + ". Result: " + result);
                }
                if (!result.isAllowed()) return result;
            } catch (ProxyServiceCheckFailedException failedException) {
                String errorMessage = "Failed to check ip " + inetAddress.getHostAddress() + " in service " + abstractAntiProxyService.getName();
                // Without debug logging only the message is logged as a warning; with debug
                // logging the full stack trace is logged as severe.
                if (!nullCordX.canSendDebugLog()) {
                    nullCordX.getLogger().log(Level.WARNING, errorMessage + ": " + failedException.getMessage());
                } else {
                    nullCordX.getLogger().log(Level.SEVERE, errorMessage, failedException);
                }

                //if AntiProxyService check failed return an error result
                return !AntibotSettings.IMP.ANTIBOT.ANTI_PROXY_CHECK.DO_NOT_KICK_IF_ERROR ? ProxyResult.ERROR : ProxyResult.ERROR_BUT_ALLOWED;
            }
        }

        // Reached when every service allowed the address, or with no configured services.
        return ProxyResult.ALLOWED;
    }
}
