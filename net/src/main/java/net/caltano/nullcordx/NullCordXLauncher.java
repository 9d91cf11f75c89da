package net.caltano.nullcordx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.caltano.nullcordx.api.NullCordXApi;
import net.caltano.nullcordx.commands.CommandPlugins;
import net.caltano.nullcordx.commands.proxy.CommandProxyExecutor;
import net.caltano.nullcordx.config.CustomYamlConfig;
import net.caltano.nullcordx.libs.google.inject.Guice;
import net.caltano.nullcordx.libs.google.inject.Injector;

/**
 * Starts the proxy: its settings, the NullCordX instance (settings, licence check, components),
 * the commands, the plugins, the listeners and the console.
 */
public class NullCordXLauncher {

    public static void main(String[] args) throws IOException {
        BungeeCord bungee = new BungeeCord();
        bungee.setConfigurationAdapter(new CustomYamlConfig());
        // The host settings must be loaded before startNullCordX, which attaches the instance to
        // this host.
        bungee.loadConfig();

        NullCordXImpl nullCordX = startNullCordX(bungee, true);
        // Registered with no owning plugin.
        bungee.getPluginManager().registerCommand(null, new CommandProxyExecutor(nullCordX.getLogger()));
        bungee.getPluginManager().registerCommand(null, new CommandPlugins());

        File plugins = new File("plugins");
        // Created if missing; the return value is not checked.
        plugins.mkdirs();
        bungee.getPluginManager().detectPlugins(plugins);
        bungee.getPluginManager().loadPlugins();
        bungee.getPluginManager().enablePlugins();
        bungee.setRunning(true);
        bungee.start();

        // the console: each line is a command, until the input ends
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // readLine returns null at the end of input, which ends the loop and main. Blank lines are
        // skipped.
        while ((line = console.readLine()) != null) {
            if (!line.isBlank() && !bungee.getPluginManager().dispatchCommand(ConsoleCommandSender.getInstance(), line)) {
                bungee.getLogger().info("Command not found");
            }
        }
    }

    /**
     * Makes a new instance with its own injector, hands it to the host and loads it.
     */
    public static NullCordXImpl startNullCordX(BungeeCord bungee, boolean startup) {
        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        // Each call makes a new injector, so the singleton scope yields a new instance every time.
        // This is needed because an unloaded instance cannot load again.
        Injector injector = Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger));
        NullCordXImpl nullCordX = injector.getInstance(NullCordXImpl.class);
        // The host holds the instance before load, so it can reach it during loading. The API
        // instance is set only after both load steps succeed.
        bungee.setNullCordX(nullCordX);
        nullCordX.load(startup);
        nullCordX.asyncLoad();
        NullCordXApi.setInstance(nullCordX);
        return nullCordX;
    }
}
