package net.caltano.nullcordx;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.github.waterfallmc.waterfall.log4j.WaterfallLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.util.ConnectionPendingHandler;
import net.caltano.nullcordx.antibot.AntiBotDirectConnection;
import net.caltano.nullcordx.antibot.AntiBotManagerImpl;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.antiproxy.AntiProxyManagerImpl;
import net.caltano.nullcordx.antibot.captcha.CaptchaGenerator;
import net.caltano.nullcordx.antibot.checklimiter.AntiBotCheckLimiter;
import net.caltano.nullcordx.antibot.maxmind.AntiASNManagerImpl;
import net.caltano.nullcordx.antibot.maxmind.AntiCountryManagerImpl;
import net.caltano.nullcordx.antibot.nicknamelimiter.AntiBotNicknameLimiter;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.blacklist.BlacklistManager;
import net.caltano.nullcordx.cache.CachedCaptchaManagerImpl;
import net.caltano.nullcordx.cache.CachedMotdManager;
import net.caltano.nullcordx.cache.CachedPacketManagerImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.config.SQLSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.HandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.database.DatabaseRepository;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Scheduler;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.modules.alert.PluginAlert;
import net.caltano.nullcordx.modules.find.PluginFind;
import net.caltano.nullcordx.modules.kick.PluginKick;
import net.caltano.nullcordx.modules.list.PluginList;
import net.caltano.nullcordx.modules.reconnect.JsonReconnectHandler;
import net.caltano.nullcordx.modules.reconnect.PluginReconnect;
import net.caltano.nullcordx.modules.reconnect.YamlReconnectHandler;
import net.caltano.nullcordx.modules.send.PluginSend;
import net.caltano.nullcordx.modules.server.PluginServer;
import net.caltano.nullcordx.protocol.ProtocolDimensionType;
import net.caltano.nullcordx.statistics.PlayerStatisticsUpdaterManager;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;
import net.caltano.nullcordx.tasks.ScheduledCounter;
import net.caltano.nullcordx.utils.CustomFJPThreadFactory;
import net.caltano.nullcordx.utils.DynamicDNS;
import net.caltano.nullcordx.utils.IOUtils;
import net.caltano.nullcordx.utils.InetAddressSet;
import net.caltano.nullcordx.utils.PlayerCountBoosterUtil;

@Singleton
public class NullCordXImpl implements NullCordX {

    public static final String PREFIX_SEP = "";

    public static final Scheduler GLOBAL_CACHE_SCHEDULER;
    public static final Executor GLOBAL_CACHE_EXECUTOR;

    public static final String[] decryptedStrings = decryptStrings(new String[]{
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    });

    static {
        GLOBAL_CACHE_SCHEDULER = Scheduler.forScheduledExecutorService(Executors.newScheduledThreadPool(
                Runtime.getRuntime().availableProcessors(), new ThreadFactoryBuilder()
                        .setNameFormat(decryptedStrings[20])
                        .build()
        ));
        GLOBAL_CACHE_EXECUTOR = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactoryBuilder()
                .setNameFormat(decryptedStrings[21])
                .build()
        );
    }

    private static final ConnectionPendingHandler BUF_UTIL = new ConnectionPendingHandler();
    private @Inject NullCordXLogger logger;
    private @Inject LocalScheduler localScheduler;
    private @Inject LanguageManagerImpl languageManager;
    private @Inject DatabaseRepository databaseRepository;
    private @Inject StatisticsManagerImpl statisticsManager;
    private @Inject PlayerStatisticsUpdaterManager playerStatisticsUpdaterManager;
    private @Inject CheckingFactoriesImpl checkingFactories;
    private @Inject BlacklistManager blacklistManager;
    private @Inject AntiBotCheckLimiter antiBotCheckLimiter;
    private @Inject AntiBotDirectConnection antiBotDirectConnection;
    private @Inject CachedPacketManagerImpl cachedPacketManager;
    private @Inject CachedMotdManager cachedMotdManager;
    private @Inject CachedCaptchaManagerImpl cachedCaptchaManager;
    private @Inject UserManagerImpl userManager;
    private @Inject PlayerCountBoosterUtil playerCountBoosterUtil;
    private @Inject DynamicDNS dynamicDNS;
    private @Inject AntiBotManagerImpl antiBotManager;
    private @Inject AntiCountryManagerImpl antiCountryManager;
    private @Inject AntiASNManagerImpl antiASNManager;
    private @Inject AntiProxyManagerImpl antiProxyManager;
    private @Inject AntiBotNicknameLimiter antiBotNicknameLimiter;
    private @Inject CaptchaGenerator captchaGenerator;
    private ForkJoinPool loadingExecutor = null;
    private ProtocolDimensionType usedDimensionType = ProtocolDimensionType.OVERWORLD;
    private InetAddressSet geyserIpAddresses = new InetAddressSet();
    private volatile boolean forceAttackProtection = false;
    private volatile boolean forceBotAttack = false;
    private volatile boolean forceSpamAttack = false;
    private volatile boolean forcePingAttack = false;
    private volatile boolean customProtection = false;
    private boolean disabled = false;
    private boolean enabled = false;
    private final Set<Plugin> registeredModules = new HashSet<>();
    private final List<ManagerComponent> components = new ArrayList<>();

    public void load(boolean startup) {
        if(disabled) {
            throw new NullCordXException(decryptedStrings[0]);
        }
        if(enabled) {
            throw new NullCordXException(decryptedStrings[1]);
        }

        ConfigSettings.IMP.setLogger(logger);
        ConfigSettings.IMP.reload();
        ConnectionPendingHandler.ResultData resultData = BUF_UTIL.check();
        ConnectionPendingHandler.Result result = resultData.getResult();
        if (result != ConnectionPendingHandler.Result.ALREADY_CHECKED) {
            if (!result.isValid()) {
                this.sendLogger(result.getReason(), resultData.getException());
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {

                }
                System.exit(0);
                return;
            }
            this.otherLogger();
        }

        if(ConfigSettings.IMP.LOGS.SET_DEBUG_LEVEL) {
            WaterfallLogger.enableAllLevels();
        } else {
            WaterfallLogger.disableAllLevels();
        }

        AntibotSettings.IMP.setLogger(logger);
        AntibotSettings.IMP.reload();

        CaptchaSettings.IMP.setLogger(logger);
        CaptchaSettings.IMP.reload();

        HandCaptchaSettings.IMP.setLogger(logger);
        HandCaptchaSettings.IMP.reload();

        AnimatedHandCaptchaSettings.IMP.setLogger(logger);
        AnimatedHandCaptchaSettings.IMP.reload();

        FramedCaptchaSettings.IMP.setLogger(logger);
        FramedCaptchaSettings.IMP.reload();

        AnimatedFramedCaptchaSettings.IMP.setLogger(logger);
        AnimatedFramedCaptchaSettings.IMP.reload();

        FramedPuzzleSettings.IMP.setLogger(logger);
        FramedPuzzleSettings.IMP.reload();

        AnimatedFramedPuzzleSettings.IMP.setLogger(logger);
        AnimatedFramedPuzzleSettings.IMP.reload();

        PickCaptchaSettings.IMP.setLogger(logger);
        PickCaptchaSettings.IMP.reload();

        SQLSettings.IMP.setLogger(logger);
        SQLSettings.IMP.reload();

        MotdSettings.IMP.setLogger(logger);
        MotdSettings.IMP.reload();

        this.registerModules(startup);

        ProtocolDimensionType dimension = ProtocolDimensionType.OVERWORLD;
        int dimensionType = AntibotSettings.IMP.ANTIBOT.DIMENSION.TYPE;
        if(dimensionType == 1) {
            dimension = ProtocolDimensionType.THE_NETHER;
        } else if(dimensionType == 2) {
            dimension = ProtocolDimensionType.THE_END;
        }
        this.usedDimensionType = dimension;
    }
    public void asyncLoad() {
        if(disabled) {
            throw new NullCordXException(decryptedStrings[0]);
        }
        if(enabled) {
            throw new NullCordXException(decryptedStrings[1]);
        }

        this.geyserIpAddresses = ConfigSettings.IMP.GEYSER_DETECTION.GEYSER_STANDALONE_IPS.calculateAddresses(logger, decryptedStrings[2]);

        this.loadingExecutor = new ForkJoinPool(
                Runtime.getRuntime().availableProcessors(),
                new CustomFJPThreadFactory(decryptedStrings[3], 1),
                null,
                false
        );

        IOUtils.setNewCompressorThreadLocal(ConfigSettings.IMP.PERFORMANCE.COMPRESSION.NETWORK.LEVEL);

        this.disableConfiguredProtocols();
        ScheduledCounter.load(logger);

        this.components.add(localScheduler);
        this.components.add(languageManager);
        this.components.add(databaseRepository);
        this.components.add(statisticsManager);
        this.components.add(playerStatisticsUpdaterManager);
        this.components.add(checkingFactories);
        this.components.add(blacklistManager);
        this.components.add(antiBotCheckLimiter);
        this.components.add(antiBotDirectConnection);
        this.components.add(cachedPacketManager);
        this.components.add(cachedMotdManager);
        this.components.add(cachedCaptchaManager);
        this.components.add(userManager);
        this.components.add(playerCountBoosterUtil);
        this.components.add(dynamicDNS);
        this.components.add(antiBotManager);
        this.components.add(antiCountryManager);
        this.components.add(antiASNManager);
        this.components.add(antiProxyManager);
        this.components.add(antiBotNicknameLimiter);
        this.components.add(antiBotManager.getAntiBotAttributesLimiter());
        this.components.add(captchaGenerator);
        for(ManagerComponent component : this.components) {
            component.load(this.loadingExecutor);
        }

        this.enabled = true;
    }
    public void unload() {
        if(disabled) {
            return;
        }
        if(!enabled) {
            throw new NullCordXException(decryptedStrings[4]);
        }

        Collections.reverse(this.components);
        for(ManagerComponent component : this.components) {
            component.unload();
        }

        try {
            this.loadingExecutor.shutdown();
            this.loadingExecutor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, decryptedStrings[5], ex);
        }
        this.loadingExecutor = null;

        for(Plugin plugin : this.registeredModules) {
            BungeeCord.getInstance().getPluginManager().disablePlugin(plugin);
        }

        this.disabled = true;
    }

    private void registerModules(boolean startup) {
        if(ConfigSettings.IMP.MODULES.ENABLE_ALERT) {
            this.registeredModules.add(new PluginAlert(BungeeCord.getInstance()));
        }

        if(ConfigSettings.IMP.MODULES.ENABLE_FIND) {
            this.registeredModules.add(new PluginFind(BungeeCord.getInstance()));
        }

        if(ConfigSettings.IMP.MODULES.ENABLE_KICK) {
            this.registeredModules.add(new PluginKick(BungeeCord.getInstance()));
        }

        if(ConfigSettings.IMP.MODULES.ENABLE_LIST) {
            this.registeredModules.add(new PluginList(BungeeCord.getInstance()));
        }

        if(ConfigSettings.IMP.MODULES.RECONNECT.ENABLE) {
            ReconnectHandler reconnectHandler;
            if(ConfigSettings.IMP.MODULES.RECONNECT.TYPE.equalsIgnoreCase(decryptedStrings[6])) {
                reconnectHandler = new JsonReconnectHandler();
            } else {
                reconnectHandler = new YamlReconnectHandler();
            }
            this.registeredModules.add(new PluginReconnect(BungeeCord.getInstance(), reconnectHandler));
        }

        if(ConfigSettings.IMP.MODULES.ENABLE_SEND) {
            this.registeredModules.add(new PluginSend(BungeeCord.getInstance()));
        }

        if(ConfigSettings.IMP.MODULES.ENABLE_SERVER) {
            this.registeredModules.add(new PluginServer(BungeeCord.getInstance()));
        }

        for(Plugin plugin : this.registeredModules) {
            BungeeCord.getInstance().getPluginManager().addAndEnablePlugin(plugin, !startup);
        }
    }

    @Override
    public Plugin getRegisteredModule(String id) {
        for(Plugin plugin : this.registeredModules) {
            if(plugin.getDescription().getName().equalsIgnoreCase(id)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public boolean isUnderBotAttack() {
        if(this.isForceAttackProtection() || this.forceBotAttack) {
            return true;
        }
        return this.statisticsManager.getBotStatistics().isUnderAttack();
    }
    @Override
    public boolean isUnderPingAttack() {
        return this.forcePingAttack || this.statisticsManager.getPingStatistics().isUnderAttack();
    }
    @Override
    public boolean isUnderSpamAttack() {
        return this.forceSpamAttack || this.statisticsManager.getSpamStatistics().isUnderAttack();
    }

    public boolean isForceAttackProtection() {
        return this.forceAttackProtection;
    }
    @Override
    public boolean isForceBotAttack() {
        return this.forceBotAttack;
    }
    @Override
    public boolean isForceSpamAttack() {
        return this.forceSpamAttack;
    }
    @Override
    public boolean isForcePingAttack() {
        return this.forcePingAttack;
    }
    @Override
    public boolean isCustomProtection() {
        return this.customProtection;
    }

    @Override
    public boolean canSendDebugLog() {
        return ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG;
    }
    @Override
    public void sendDebugLog(String message) {
        this.logger.log(Level.INFO, decryptedStrings[7] + message);
    }
    @Override
    public void sendDebugLogIfEnabled(String message) {
        if(this.canSendDebugLog()) {
            this.sendDebugLog(message);
        }
    }

    public boolean canSendAntibotLog() {
        if(!ConfigSettings.IMP.LOGS.ANTIBOT.ENABLED) {
            return false;
        }

        if(this.statisticsManager.getBotStatistics().isUnderAttack() && ConfigSettings.IMP.LOGS.ANTIBOT.HIDE_ON_BOT_ATTACK) {
            return false;
        }

        return !this.statisticsManager.getSpamStatistics().isUnderAttack() || !ConfigSettings.IMP.LOGS.ANTIBOT.HIDE_ON_SPAM_ATTACK;
    }
    public void sendAntibotLog(String message) {
        this.logger.log(Level.INFO, decryptedStrings[8] + message);
    }
    public void sendAntibotLogIfEnabled(String message) {
        if(this.canSendAntibotLog()) {
            this.sendAntibotLog(message);
        }
    }

    public int computeTimeoutForInitConnection() {
        if(this.canChangeTimeoutForInitConnection()) {
            return ConfigSettings.IMP.PROTECTION.TIMEOUT_INIT_CONNECTION.TIMEOUT;
        }
        return BungeeCord.getInstance().config.getTimeout();
    }

    public boolean canChangeTimeoutForInitConnection() {
        int mode = ConfigSettings.IMP.PROTECTION.TIMEOUT_INIT_CONNECTION.MODE;
        return mode == 0 || (mode == 1 && this.isUnderSpamAttack());
    }

    private void disableConfiguredProtocols() {
        List<Integer> original = ProtocolConstants.SUPPORTED_VERSION_IDS;
        List<Integer> current = new ArrayList<>();
        Set<Integer> disabled = new HashSet<>();
        for(String protocol : ConfigSettings.IMP.DISABLED_PROTOCOLS) {
            if(protocol == null || protocol.isEmpty()) {
                continue;
            }

            String[] splitRange = protocol.split(decryptedStrings[9]);
            if(splitRange.length == 2) {
                int firstValue = Integer.parseInt(splitRange[0]);
                int secondValue = Integer.parseInt(splitRange[1]);
                for(int i = firstValue; i <= secondValue; i++) {
                    disabled.add(i);
                }
                continue;
            }

            disabled.add(Integer.parseInt(protocol));
        }
        for(int protocol : original) {
            if(disabled.contains(protocol)) {
                continue;
            }
            current.add(protocol);
        }
        ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED = Collections.unmodifiableList(current);
    }

    private void sendLogger(List<String> reason, Exception exception) {
        this.logger.info(ChatColor.RED + decryptedStrings[10]);
        this.logger.info(decryptedStrings[11]);
        this.logger.info(ChatColor.RED + decryptedStrings[12]);
        for(String r : reason) {
            this.logger.info(ChatColor.RED + r);
        }
        if(exception != null) {
            this.logger.info(ChatColor.RED + decryptedStrings[13] + exception.getClass().getSimpleName() + decryptedStrings[14] + exception.getMessage());
            if(this.canSendDebugLog()) {
                this.logger.log(Level.SEVERE, decryptedStrings[15], exception);
            }
        }
        this.logger.info(decryptedStrings[11]);
        this.logger.info(ChatColor.RED + decryptedStrings[16]);
        this.logger.info(ChatColor.RED + decryptedStrings[17]);
        if(exception == null) {
            this.logger.info(decryptedStrings[11]);
            this.logger.info(ChatColor.RED + decryptedStrings[18]);
        }
        this.logger.info(decryptedStrings[11]);
        this.logger.info(ChatColor.RED + decryptedStrings[10]);
        this.logger.info(decryptedStrings[11]);
    }
    private void otherLogger() {
        this.logger.info(ChatColor.GREEN + decryptedStrings[19]);
        this.logger.info(decryptedStrings[11]);
    }

    @Override
    public NullCordXLogger getLogger() {
        return this.logger;
    }
    public LocalScheduler getLocalScheduler() {
        return this.localScheduler;
    }
    @Override
    public LanguageManagerImpl getLanguageManager() {
        return this.languageManager;
    }

    public DatabaseRepository getDatabaseRepository() {
        return this.databaseRepository;
    }
    @Override
    public StatisticsManagerImpl getStatisticsManager() {
        return this.statisticsManager;
    }
    public PlayerStatisticsUpdaterManager getPlayerStatisticsUpdaterManager() {
        return this.playerStatisticsUpdaterManager;
    }

    @Override
    public CheckingFactoriesImpl getCheckingFactories() {
        return this.checkingFactories;
    }

    public BlacklistManager getBlacklistManager() {
        return this.blacklistManager;
    }
    public AntiBotCheckLimiter getAntiBotCheckLimiter() {
        return this.antiBotCheckLimiter;
    }
    public AntiBotDirectConnection getAntiBotDirectConnection() {
        return this.antiBotDirectConnection;
    }

    @Override
    public CachedPacketManagerImpl getCachedPacketManager() {
        return this.cachedPacketManager;
    }
    public CachedMotdManager getCachedMotdManager() {
        return this.cachedMotdManager;
    }
    @Override
    public CachedCaptchaManagerImpl getCachedCaptchaManager() {
        return this.cachedCaptchaManager;
    }

    @Override
    public UserManagerImpl getUserManager() {
        return this.userManager;
    }
    public PlayerCountBoosterUtil getPlayerCountBoosterUtil() {
        return this.playerCountBoosterUtil;
    }
    public DynamicDNS getDynamicDNS() {
        return this.dynamicDNS;
    }

    @Override
    public AntiBotManagerImpl getAntiBotManager() {
        return this.antiBotManager;
    }
    @Override
    public AntiCountryManagerImpl getAntiCountryManager() {
        return this.antiCountryManager;
    }
    @Override
    public AntiASNManagerImpl getAntiASNManager() {
        return this.antiASNManager;
    }
    @Override
    public AntiProxyManagerImpl getAntiProxyManager() {
        return this.antiProxyManager;
    }
    public AntiBotNicknameLimiter getAntiBotNicknameLimiter() {
        return this.antiBotNicknameLimiter;
    }

    public CaptchaGenerator getCaptchaGenerator() {
        return this.captchaGenerator;
    }

    public ForkJoinPool getLoadingExecutor() {
        return this.loadingExecutor;
    }

    public ProtocolDimensionType getUsedDimensionType() {
        return this.usedDimensionType;
    }

    @Override
    public boolean isDisabled() {
        return this.disabled;
    }

    public static ConnectionPendingHandler getBUF_UTIL() {
        return BUF_UTIL;
    }

    public InetAddressSet getGeyserIpAddresses() {
        return this.geyserIpAddresses;
    }

    public void setForceAttackProtection(boolean forceAttackProtection) {
        this.forceAttackProtection = forceAttackProtection;
    }
    public void setCustomProtection(boolean customProtection) {
        this.customProtection = customProtection;
    }
    public void setForceBotAttack(boolean forceBotAttack) {
        this.forceBotAttack = forceBotAttack;
    }
    public void setForceSpamAttack(boolean forceSpamAttack) {
        this.forceSpamAttack = forceSpamAttack;
    }
    public void setForcePingAttack(boolean forcePingAttack) {
        this.forcePingAttack = forcePingAttack;
    }

    public static String decryptString(String input) throws Exception {
        String encryptionKey = "";
        byte[] keyBytes = encryptionKey.getBytes("");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedBytes = cipher.doFinal(input.getBytes(""));
        String decryptedText = new String(decryptedBytes, "");
        return decryptedText;
    }

    public static String[] decryptStrings(String[] input) {
        for (int i = 0; i < input.length; i++) {
            try {
                input[i] = decryptString(input[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return input;
    }
}
