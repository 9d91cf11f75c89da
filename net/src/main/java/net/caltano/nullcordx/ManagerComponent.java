/*
 * Base for load/unload lifecycle components. The public load and unload methods enforce
 * alternating calls through a loaded flag. They log and time the subclass hooks and swallow any
 * Exception those hooks throw.
 */
package net.caltano.nullcordx;

import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

public abstract class ManagerComponent {

    protected final NullCordXLogger logger;
    protected final NullCordXImpl nullCordX;
    protected final String componentName;

    /**
     * Only changed in the finally blocks of load and unload.
     */
    private boolean loaded = false;

    public ManagerComponent(NullCordXLogger logger, NullCordXImpl nullCordX, String componentName) {
        this.logger = logger;
        this.nullCordX = nullCordX;
        this.componentName = componentName;
    }

    /**
     * A second load without an unload throws IllegalStateException before onLoad runs.
     */
    public void load(ForkJoinPool executor) {
        if (this.loaded) {
            throw new IllegalStateException("Cannot load manager component '" + componentName + "': Component already loaded!");
        }

        // Wall-clock milliseconds; only used for the duration in the log line.
        long start = System.currentTimeMillis();
        try {
            logger.log(Level.INFO, "Loading " + componentName + "...");
            this.onLoad(executor);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error on load " + componentName, e);
        } finally {
            // Set in finally, so a component whose onLoad threw still counts as loaded and can be
            // unloaded.
            this.loaded = true;
            long end = System.currentTimeMillis();
            logger.log(Level.INFO, componentName + " loaded in " + (end - start) + "ms");
        }
    }

    /**
     * Throws if load has not run, or if unload already ran since the last load.
     */
    public void unload() {
        if (!this.loaded) {
            throw new IllegalStateException("Cannot unload manager component '" + componentName + "': Component already unloaded!");
        }

        long start = System.currentTimeMillis();
        try {
            logger.log(Level.INFO, "Unloading " + componentName + "...");
            this.onUnload();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error on unload " + componentName, e);
        } finally {
            // Cleared even when onUnload threw, so a later load is allowed.
            this.loaded = false;
            long end = System.currentTimeMillis();
            logger.log(Level.INFO, componentName + " unloaded in " + (end - start) + "ms");
        }
    }

    /**
     * Called by load with the executor it was given; exceptions are logged there, not rethrown.
     */
    protected abstract void onLoad(ForkJoinPool executor);

    protected abstract void onUnload();

    public boolean isLoaded() {
        return loaded;
    }

}
