package net.caltano.nullcordx.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.NullCordXApi;
import net.caltano.nullcordx.api.checking.CheckingFactories;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;

class ChartsTest {

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones. That is why
     * callers pass the declaring class explicitly.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void chartsComputeTheirValuesFromTheRunningProxy(@TempDir Path folder) throws Exception {
        Object plugin = WithFloodgateTest.loadPlugins(folder, "bridge.jar").getPluginManager().getPlugin("NullCordXBridge");
        // the plugin's Metrics, then the bStats one it hands on to (both from the plugin's loader)
        Object bridgeMetrics = field(plugin, plugin.getClass(), "metrics");
        Object metrics = field(bridgeMetrics, bridgeMetrics.getClass(), "metrics");
        // bStats picked up enabled: false from the config that loadPlugins wrote, so the charts
        // are only read here and never sent.
        assertFalse((Boolean) field(metrics, metrics.getClass(), "enabled"));
        Map<String, Callable<?>> charts = new HashMap<>();
        // The bStats classes are relocated into the plugin jar and loaded by the plugin's class
        // loader. MetricsBase has to be loaded through that loader; a compile-time reference would
        // name a different class.
        for (Object chart : (Set<?>) field(field(metrics, metrics.getClass(), "metricsBase"),
                metrics.getClass().getClassLoader().loadClass("net.caltano.nullcordx.plugin.libs.bstats.MetricsBase"), "customCharts")) {
            // Plugin chart class, then its bStats chart type (which holds callable), then
            // CustomChart (which holds chartId).
            Class<?> customChart = chart.getClass().getSuperclass().getSuperclass();
            charts.put((String) field(chart, customChart, "chartId"), (Callable<?>) field(chart, chart.getClass().getSuperclass(), "callable"));
        }

        NullCordX api = NullCordXApi.getInstance();
        assertEquals(Map.of(api.getLanguageManager().getDefaultLanguage().getName(), 1), charts.get("languages").call());
        CheckingFactories factories = api.getCheckingFactories();
        Map<String, Integer> used = Stream.of(factories.getNormalCheckingFactoryForJava(), factories.getNormalCheckingFactoryForBedrock(),
                        factories.getAttackCheckingFactoryForJava(), factories.getAttackCheckingFactoryForBedrock(),
                        factories.getCustomCheckingFactoryForJava(), factories.getCustomCheckingFactoryForBedrock())
                .flatMap(group -> group.getUsedFactories().stream())
                .collect(Collectors.toMap(factory -> factory.getType().getSimpleName(), factory -> 1, (a, b) -> 1));
        // Without this check, two empty maps would make the next assertion pass trivially.
        assertFalse(used.isEmpty());
        assertEquals(used, charts.get("checks_used").call());
        assertEquals(api.getUserManager().getAllCheckingUsers().size(), charts.get("players_on_filter").call());

        StatisticsManagerImpl statistics = (StatisticsManagerImpl) api.getStatisticsManager();
        statistics.getUpstreamNetworkStatistics().addChannelReadPerSecond(1200);
        statistics.getDownstreamNetworkStatistics().addChannelReadPerSecond(800);
        statistics.getUpstreamNetworkStatistics().handle();
        statistics.getDownstreamNetworkStatistics().handle();
        // The chart sums both sides: 1200 upstream + 800 downstream = 2000.
        assertEquals(2000, charts.get("read_bytes_per_second").call());
        assertEquals(2, charts.get("read_packets_per_second").call());
    }
}
