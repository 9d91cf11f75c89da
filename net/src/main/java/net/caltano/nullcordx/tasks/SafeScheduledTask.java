package net.caltano.nullcordx.tasks;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SafeScheduledTask implements Runnable {
    private final Logger logger;

    @Override
    public void run() {
        // Catching Throwable keeps the schedule alive, since a periodic task that throws is never
        // run again by its executor.
        try {
            doTask();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Failed to run task", e);
        }
    }

    /**
     * This will be called by {@link #run()}. Do not call this manually.
     */
    public abstract void doTask();

    public SafeScheduledTask(Logger logger) {
        this.logger = logger;
    }
}
