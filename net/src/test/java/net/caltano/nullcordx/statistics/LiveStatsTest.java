package net.caltano.nullcordx.statistics;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.libs.google.inject.Guice;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LiveStatsTest {

    @Test
    void aViewerGetsHisChosenLineUntilHeTurnsItOff() throws Exception {
        BungeeCord bungee = new BungeeCord();
        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        NullCordXImpl nullCordX = Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger))
                .getInstance(NullCordXImpl.class);
        // The host's part: a connected player whose action-bar lines are kept.
        List<String> lines = new CopyOnWriteArrayList<>();
        // Only name, connection state and messages are answered; every other call returns null.
        ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxiedPlayer.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                            return "Viewer";
                        case "isConnected":
                            return true;
                        case "sendMessage":
                            // The component is the second argument, after the message type.
                            lines.add(((BaseComponent) args[1]).toPlainText());
                            return null;
                        default:
                            return null;
                    }
                });

        PlayerStatisticsUpdaterManager updater = nullCordX.getPlayerStatisticsUpdaterManager();
        updater.load(ForkJoinPool.commonPool());
        try {
            updater.addPlayer(player).setType(LiveStatsType.CPU);
            // Half a second must bring at least two lines, so the updater repeats rather than
            // sending once.
            Thread.sleep(500);
            assertTrue(lines.size() >= 2);
            assertTrue(lines.get(lines.size() - 1).contains("PCPU:"));

            // Removed as "viewer" though the player's name is "Viewer", so the removal must ignore
            // case.
            updater.removePlayer("viewer");
            // The first pause lets a run already under way finish; the count must then stay still
            // for 300 ms.
            Thread.sleep(200);
            int count = lines.size();
            Thread.sleep(300);
            assertEquals(count, lines.size());
        } finally {
            // Unloaded in finally, so the repeating task stops even when an assert fails.
            updater.unload();
        }
    }
}
