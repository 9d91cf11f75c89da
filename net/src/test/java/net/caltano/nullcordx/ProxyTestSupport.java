package net.caltano.nullcordx;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.caltano.nullcordx.api.NullCordXApi;
import net.caltano.nullcordx.commands.CommandPlugins;
import net.caltano.nullcordx.commands.proxy.CommandProxyExecutor;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.CustomYamlConfig;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.config.SQLSettings;
import net.caltano.nullcordx.config.SafeYamlSerializable;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.HandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.libs.google.inject.Guice;

/**
 * Starts the host stand-in and a NullCordX instance as NullCordXLauncher does, behind the licence
 * check: the settings are reloaded as NullCordXImpl.load does after the check, then asyncLoad().
 */
public final class ProxyTestSupport {

    /** The settings files NullCordXImpl.load reads after the licence check, in its order. */
    public static final SafeYamlSerializable[] SETTINGS = {ConfigSettings.IMP, AntibotSettings.IMP,
            CaptchaSettings.IMP, HandCaptchaSettings.IMP, AnimatedHandCaptchaSettings.IMP, FramedCaptchaSettings.IMP,
            AnimatedFramedCaptchaSettings.IMP, FramedPuzzleSettings.IMP, AnimatedFramedPuzzleSettings.IMP,
            PickCaptchaSettings.IMP, SQLSettings.IMP, MotdSettings.IMP};

    private ProxyTestSupport() {
    }

    public static BungeeCord host() {
        BungeeCord bungee = new BungeeCord();
        bungee.setConfigurationAdapter(new CustomYamlConfig());
        bungee.loadConfig();
        return bungee;
    }

    /**
     * @param settings changes the test makes to the loaded settings before the components load
     */
    public static NullCordXImpl start(BungeeCord bungee, Consumer<NullCordXImpl> settings) throws Exception {
        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        NullCordXImpl nullCordX = Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger))
                .getInstance(NullCordXImpl.class);
        bungee.setNullCordX(nullCordX);
        for (SafeYamlSerializable yaml : SETTINGS) {
            yaml.setLogger(logger);
            yaml.reload();
        }
        Method registerModules = NullCordXImpl.class.getDeclaredMethod("registerModules", boolean.class);
        registerModules.setAccessible(true);
        registerModules.invoke(nullCordX, true);
        // tests talk only to this machine: no proxy lists or databases from outside
        ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.USE_CALTANO_DATABASE = false;
        ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.LIST = List.of();
        AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.API_URL.USE_CALTANO_DATABASE = false;
        AntibotSettings.IMP.ANTIBOT.COUNTRY_LIMITER_CHECK.API_URL.DATABASE_DOWNLOAD_URL = "http://127.0.0.1:9/country.tar.gz";
        AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.API_URL.USE_CALTANO_DATABASE = false;
        AntibotSettings.IMP.ANTIBOT.ASN_LIMITER_CHECK.API_URL.DATABASE_DOWNLOAD_URL = "http://127.0.0.1:9/asn.tar.gz";
        settings.accept(nullCordX);
        nullCordX.asyncLoad();
        NullCordXApi.setInstance(nullCordX);
        return nullCordX;
    }

    /**
     * The host, an instance behind the licence check, and the commands as the launcher registers
     * them.
     */
    public static NullCordXImpl startProxy(Consumer<NullCordXImpl> settings) throws Exception {
        BungeeCord bungee = host();
        NullCordXImpl nullCordX = start(bungee, settings);
        bungee.getPluginManager().registerCommand(null, new CommandProxyExecutor(nullCordX.getLogger()));
        bungee.getPluginManager().registerCommand(null, new CommandPlugins());
        bungee.getPluginManager().enablePlugins();
        return nullCordX;
    }

    /**
     * The messages the logger is given from now on, without colour codes.
     */
    public static List<String> messages(Logger logger) {
        List<String> messages = new CopyOnWriteArrayList<>();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(String.valueOf(ChatColor.stripColor(record.getMessage())));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }
}
