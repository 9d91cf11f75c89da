package net.caltano.nullcordx.plugin;

import java.util.Map;
import java.util.concurrent.Callable;

import net.md_5.bungee.api.plugin.Plugin;

import org.bstats.charts.CustomChart;

/**
 * The plugin's usage statistics, handed on to bStats (shaded and relocated into the plugin jar).
 * bStats' own config (plugins/bStats/config.yml) decides whether anything is sent.
 */
public class Metrics {

    /**
     * ChartsTest reads this field by the name "metrics" through reflection, so renaming it breaks
     * that test.
     */
    private final org.bstats.bungeecord.Metrics metrics;

    public Metrics(Plugin plugin, int serviceId) {
        this.metrics = new org.bstats.bungeecord.Metrics(plugin, serviceId);
    }

    public void addCustomChart(CustomChart chart) {
        this.metrics.addCustomChart(chart);
    }

    /**
     * Keep these exactly one level below the bStats chart classes. ChartsTest finds callable on
     * the direct superclass and chartId two levels up.
     */
    public static class AdvancedPie extends org.bstats.charts.AdvancedPie {

        public AdvancedPie(String chartId, Callable<Map<String, Integer>> callable) {
            super(chartId, callable);
        }
    }

    public static class SingleLineChart extends org.bstats.charts.SingleLineChart {

        public SingleLineChart(String chartId, Callable<Integer> callable) {
            super(chartId, callable);
        }
    }
}
