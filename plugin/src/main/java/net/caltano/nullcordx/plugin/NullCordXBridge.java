/*
 * Bootstraps a bridge plugin for the NullCordX proxy. On enable it first checks that the NullCordX
 * API class can be loaded and stops there if it cannot. It then tries to attach Floodgate
 * detection and registers a set of usage charts. Each chart is a lambda that reads live figures
 * from ProxyServer or the NullCordXApi singleton whenever it is sampled, so this class keeps no
 * state beyond the one Metrics instance. Disabling only logs a message; nothing is torn down here.
 */
package net.caltano.nullcordx.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.caltano.nullcordx.api.NullCordXApi;
import net.caltano.nullcordx.api.StatisticsManager;
import net.caltano.nullcordx.api.checking.CheckingFactories;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.utils.ProtocolVersion;
import net.caltano.nullcordx.plugin.geyser.BridgedFloodgateDetector;

public class NullCordXBridge extends Plugin {

    /**
     * Holds the single Metrics instance; it stays null until loadMetrics runs and also serves as
     * that method's already-loaded flag.
     */
    private Metrics metrics = null;
    private static final int PLUGIN_ID = 15159;

    @Override
    public void onEnable() {
        //if not under NullCordX, skip loading the plugin.
        try {
            // This only probes for the class. A ClassNotFoundException lands in the catch below,
            // so neither the Geyser hook nor metrics load when the API is absent.
            Class.forName("net.caltano.nullcordx.api.NullCordXApi");
        } catch (Exception e) {
            getLogger().severe("Unable to find NullCordX api! Plugin was not running under NullCordX proxy?");
            return;
        }
        // The hook is tried before metrics, and loadGeyserHook swallows its own failures, so
        // metrics still load on a proxy without Floodgate.
        loadGeyserHook();
        loadMetrics();
        getLogger().info("Plugin successfully loaded!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Plugin successfully unloaded!");
    }

    private void loadGeyserHook() {
        try {
            // Catching Throwable rather than Exception also covers linkage errors such as
            // NoClassDefFoundError, which are raised when Floodgate classes are missing. Any
            // failure is only logged at info level, and no detector is registered.
            BridgedFloodgateDetector.init(this);
        } catch (Throwable ex) {
            getLogger().info("Failed to find a Floodgate. It seems the Floodgate has not been found.");
        }
    }

    private void loadMetrics() {
        // Repeat calls become no-ops, so this method never registers its charts twice.
        if (metrics != null) {
            return;
        }
        //some usage statistics collecting.
        metrics = new Metrics(this,PLUGIN_ID);
        // Counts online players per protocol name. For example, two players on one protocol and
        // one on another give {nameA=2, nameB=1}. Protocol numbers that resolve to the same name
        // merge into one slice.
        metrics.addCustomChart(new Metrics.AdvancedPie("player_version", () -> {
            Map<String,Integer> versions = new HashMap<>();
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                int protocol = player.getPendingConnection().getVersion();
                String protocolName = ProtocolVersion.getProtocolName(protocol);
                Integer count = versions.get(protocolName);
                if (count == null) {
                    versions.put(protocolName,1);
                } else {
                    versions.replace(protocolName,count + 1);
                }
            }
            return versions;
        }));

        metrics.addCustomChart(new Metrics.AdvancedPie("checks_used", () -> {
            Map<String,Integer> checks = new HashMap<>();
            CheckingFactories checkingFactories = NullCordXApi.getInstance().getCheckingFactories();
            // Gathers the used factories of the normal, attack and custom groups for both Java and
            // Bedrock into one set, so a factory that is equal across groups appears once.
            Set<CheckingFactory> factories = new HashSet<>();
            factories.addAll(checkingFactories.getNormalCheckingFactoryForJava().getUsedFactories());
            factories.addAll(checkingFactories.getNormalCheckingFactoryForBedrock().getUsedFactories());
            factories.addAll(checkingFactories.getAttackCheckingFactoryForJava().getUsedFactories());
            factories.addAll(checkingFactories.getAttackCheckingFactoryForBedrock().getUsedFactories());
            factories.addAll(checkingFactories.getCustomCheckingFactoryForJava().getUsedFactories());
            factories.addAll(checkingFactories.getCustomCheckingFactoryForBedrock().getUsedFactories());
            for (CheckingFactory factory : factories) {
                // Every value is fixed at 1, so the chart shows which check types are in use, not
                // how many. Factories whose types share a simple name collapse into one key.
                checks.put(factory.getType().getSimpleName(),1);
            }
            return checks;
        }));

        metrics.addCustomChart(new Metrics.AdvancedPie("languages",() -> {
            Map<String,Integer> languages = new HashMap<>();
            // Only the configured default language is reported, as a single entry.
            LanguageType languageType = NullCordXApi.getInstance().getLanguageManager().getDefaultLanguage();
            languages.put(languageType.getName(),1);
            return languages;
        }));

        metrics.addCustomChart(new Metrics.SingleLineChart("players_on_filter", () -> NullCordXApi.getInstance().getUserManager().getAllCheckingUsers().size()));

        // The cast narrows the rate to an int, so any fractional part is dropped; a rate of 3.9
        // would report 3.
        metrics.addCustomChart(new Metrics.SingleLineChart("connections_per_second",() -> (int) NullCordXApi.getInstance().getStatisticsManager().getConnectionsPerSecond()));

        metrics.addCustomChart(new Metrics.SingleLineChart("pings_per_second",() -> (int) NullCordXApi.getInstance().getStatisticsManager().getPingsPerSecond()));

        metrics.addCustomChart(new Metrics.SingleLineChart("blocked_per_second",() -> (int) NullCordXApi.getInstance().getStatisticsManager().getBlockedConnectionsPerSecond()));

        // Sums the per-second read bytes of the upstream and downstream sides, narrowing each to
        // an int before adding. For example, 1200 upstream and 800 downstream report 2000.
        metrics.addCustomChart(new Metrics.SingleLineChart("read_bytes_per_second",() -> {
            StatisticsManager statisticsManager = NullCordXApi.getInstance().getStatisticsManager();
            int upstream = (int) statisticsManager.getUpstreamNetworkStatistics().getChannelReadBytesPerSecond();
            int downstream = (int) statisticsManager.getDownstreamNetworkStatistics().getChannelReadBytesPerSecond();
            return upstream + downstream;
        }));

        // Follows the same upstream-plus-downstream sum as the read chart, but for written bytes.
        metrics.addCustomChart(new Metrics.SingleLineChart("write_bytes_per_second",() -> {
            StatisticsManager statisticsManager = NullCordXApi.getInstance().getStatisticsManager();
            int upstream = (int) statisticsManager.getUpstreamNetworkStatistics().getChannelWriteBytesPerSecond();
            int downstream = (int) statisticsManager.getDownstreamNetworkStatistics().getChannelWriteBytesPerSecond();
            return upstream + downstream;
        }));

        // Packets are counted the same way as bytes: each side is narrowed to an int, then both
        // are added.
        metrics.addCustomChart(new Metrics.SingleLineChart("read_packets_per_second",() -> {
            StatisticsManager statisticsManager = NullCordXApi.getInstance().getStatisticsManager();
            int upstream = (int) statisticsManager.getUpstreamNetworkStatistics().getChannelReadPacketsPerSecond();
            int downstream = (int) statisticsManager.getDownstreamNetworkStatistics().getChannelReadPacketsPerSecond();
            return upstream + downstream;
        }));

        // This is the last of the four traffic charts; it sums written packets on both sides.
        metrics.addCustomChart(new Metrics.SingleLineChart("write_packets_per_second",() -> {
            StatisticsManager statisticsManager = NullCordXApi.getInstance().getStatisticsManager();
            int upstream = (int) statisticsManager.getUpstreamNetworkStatistics().getChannelWritePacketsPerSecond();
            int downstream = (int) statisticsManager.getDownstreamNetworkStatistics().getChannelWritePacketsPerSecond();
            return upstream + downstream;
        }));

    }



}
