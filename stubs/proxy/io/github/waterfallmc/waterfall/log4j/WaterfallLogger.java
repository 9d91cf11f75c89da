// Stand-in for the host proxy: switches the proxy's log output between all levels (debug) and the
// normal ones (INFO and above).
package io.github.waterfallmc.waterfall.log4j;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;

public final class WaterfallLogger {

    private WaterfallLogger() {
    }

    public static void enableAllLevels() {
        setLevel(Level.ALL);
    }

    public static void disableAllLevels() {
        setLevel(Level.INFO);
    }

    private static void setLevel(Level level) {
        Logger logger = ProxyServer.getInstance() != null ? ProxyServer.getInstance().getLogger() : Logger.getLogger("");
        logger.setLevel(level);
        for (Handler handler : logger.getHandlers()) {
            handler.setLevel(level);
        }
    }
}
