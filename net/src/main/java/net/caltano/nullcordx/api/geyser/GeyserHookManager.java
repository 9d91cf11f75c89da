/*
 * Keeps one shared, replaceable FloodgateDetector that any caller can read back.
 */
package net.caltano.nullcordx.api.geyser;

public class GeyserHookManager {
    /**
     * The default detector answers false for every channel.
     */
    private static FloodgateDetector floodgateDetector = channel -> false;

    public static void setFloodgateDetector(FloodgateDetector detector) {
        // Ignoring null keeps the getter from ever returning null.
        if (detector == null) return;
        floodgateDetector = detector;
    }

    public static FloodgateDetector getFloodgateDetector() {
        return floodgateDetector;
    }
}
