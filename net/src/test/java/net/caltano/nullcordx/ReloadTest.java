package net.caltano.nullcordx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.util.ConnectionPendingHandler;
import net.caltano.nullcordx.api.NullCordXApi;
import net.caltano.nullcordx.api.events.NullCordXReloadEvent;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;

import org.junit.jupiter.api.Test;

/**
 * `nullcordx reload` at the console on a running licensed proxy: its licence check has been made
 * (attempt counter above zero), so the check answers ALREADY_CHECKED and the reload goes past it.
 */
class ReloadTest {

    static final List<NullCordXReloadEvent> EVENTS = new CopyOnWriteArrayList<>();

    public static class Recorder implements Listener {
        @EventHandler
        public void onReload(NullCordXReloadEvent event) {
            EVENTS.add(event);
        }
    }

    @Test
    void reloadReplacesTheInstanceWithANewLoadedOne() throws Exception {
        NullCordXImpl first = ProxyTestSupport.startProxy(n -> { });
        // as on a running licensed proxy, a check has been made: only this test sets the counter
        Field attempts = ConnectionPendingHandler.class.getDeclaredField("attempts");
        attempts.setAccessible(true);
        attempts.setLong(NullCordXImpl.getBUF_UTIL(), 1);
        // the reload reads the settings files again: they keep the test's loopback-only settings
        ConfigSettings.IMP.save(ConfigSettings.IMP.getPathLocation());
        AntibotSettings.IMP.save(AntibotSettings.IMP.getPathLocation());
        BungeeCord bungee = BungeeCord.getInstance();
        List<String> messages = ProxyTestSupport.messages(bungee.getLogger());
        bungee.getPluginManager().registerListener(null, new Recorder());

        bungee.getPluginManager().dispatchCommand(bungee.getConsole(), "nullcordx reload");
        for (int i = 0; i < 600 && messages.stream().noneMatch(m -> m.endsWith("Successfully reloaded!")); i++) {
            Thread.sleep(100L);
        }

        assertTrue(messages.stream().anyMatch(m -> m.endsWith("Successfully reloaded!")), messages.toString());
        NullCordXImpl second = bungee.getNullCordX();
        assertNotSame(first, second);
        assertTrue(first.isDisabled());
        Field enabled = NullCordXImpl.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        assertTrue(enabled.getBoolean(second));
        assertSame(second, NullCordXApi.getInstance());
        assertEquals(1, EVENTS.size());
        assertSame(second, EVENTS.get(0).getNullCordX());
    }
}
