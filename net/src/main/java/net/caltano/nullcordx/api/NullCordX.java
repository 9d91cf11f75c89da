/*
 * Top-level service interface. Callers use it to query attack and protection flags and to reach
 * the anti-bot, geolocation, statistics, language, user, packet-cache, checking and captcha
 * components. It also handles debug logging and module lookup.
 */
package net.caltano.nullcordx.api;

import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.caltano.nullcordx.api.antibot.AntiBotManager;
import net.caltano.nullcordx.api.antibot.antiproxy.AntiProxyManager;
import net.caltano.nullcordx.api.antibot.maxmind.asnlimiter.AntiASNManager;
import net.caltano.nullcordx.api.antibot.maxmind.countrylimiter.AntiCountryManager;
import net.caltano.nullcordx.api.cache.CachedCaptchaManager;
import net.caltano.nullcordx.api.checking.CheckingFactories;

public interface NullCordX {

    /**
     * There is an under-attack flag and a forced flag for each of bot, spam and ping attacks.
     */
    boolean isUnderBotAttack();

    boolean isUnderPingAttack();

    boolean isUnderSpamAttack();

    boolean isForceBotAttack();

    boolean isForceSpamAttack();

    boolean isForcePingAttack();

    boolean isCustomProtection();


    /**
     * Accessors for the anti-bot components: the bot, proxy, country and ASN managers.
     */
    AntiBotManager getAntiBotManager();

    AntiProxyManager getAntiProxyManager();

    AntiCountryManager getAntiCountryManager();

    AntiASNManager getAntiASNManager();


    StatisticsManager getStatisticsManager();

    LanguageManager getLanguageManager();

    UserManager getUserManager();

    CachedPacketManager getCachedPacketManager();

    CheckingFactories getCheckingFactories();

    CachedCaptchaManager getCachedCaptchaManager();


    /**
     * NullCordXApi.setInstance reads this flag and ignores an instance that reports itself
     * disabled.
     */
    boolean isDisabled();

    boolean canSendDebugLog();

    void sendDebugLog(String message);

    /**
     * Two logging methods are paired with canSendDebugLog: sendDebugLog and a variant named to log
     * only when enabled.
     */
    void sendDebugLogIfEnabled(String message);

    Plugin getRegisteredModule(String id);

    Logger getLogger();
}
