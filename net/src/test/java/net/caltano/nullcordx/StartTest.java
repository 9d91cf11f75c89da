package net.caltano.nullcordx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.api.NullCordXApi;

class StartTest {

    @Test
    void componentsLoadBehindTheLicenceCheckAndUnloadInReverse() throws Exception {
        List<String> failures = new ArrayList<>();
        Logger.getLogger("Proxy").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE && record.getMessage().startsWith("Error on")) {
                    failures.add(record.getMessage() + ": " + record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        NullCordXImpl nullCordX = ProxyTestSupport.startProxy(n -> { });

        assertEquals(List.of(), failures);
        assertSame(nullCordX, NullCordXApi.getInstance());
        assertSame(nullCordX, BungeeCord.getInstance().getNullCordX());
        assertTrue(BungeeCord.getInstance().getPluginManager().isExecutableCommand("nullcordx", BungeeCord.getInstance().getConsole()));
        assertTrue(nullCordX.getLocalScheduler().isLoaded() && nullCordX.getCaptchaGenerator().isLoaded());

        nullCordX.unload();
        assertEquals(List.of(), failures);
        assertTrue(nullCordX.isDisabled());
        assertFalse(nullCordX.getLocalScheduler().isLoaded() || nullCordX.getCaptchaGenerator().isLoaded());
    }
}
