/*
 * Wraps a two-thread ScheduledExecutorService that exists only between onLoad and onUnload.
 * Scheduling calls made outside that window are dropped without error.
 */
package net.caltano.nullcordx;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class LocalScheduler extends ManagerComponent {

    /**
     * Null before load and after unload; both schedule methods check it and return quietly.
     */
    private ScheduledExecutorService scheduler = null;

    @Inject
    public LocalScheduler(NullCordXLogger logger, NullCordXImpl nullCordX) {
        super(logger, nullCordX, "LocalScheduler");
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // Thread names come out as NullCordX-LocalScheduler-0, -1 and so on.
        scheduler = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder()
                .setNameFormat("NullCordX-LocalScheduler-%d")
                .build());
    }

    @Override
    protected void onUnload() {
        try {
            scheduler.shutdown();
            // Waits at most 5 seconds for running tasks. Tasks still running after that are not
            // forced to stop here.
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Error during shutdown scheduler", e);
        }

        // Cleared even after an interrupted wait, so later schedule calls become no-ops.
        scheduler = null;
    }

    /**
     * Delay is measured from the end of one run to the start of the next.
     */
    public void scheduleWithFixedDelay(SafeScheduledTask task, long initialDelay, long period, TimeUnit unit) {
        if (this.scheduler == null) {
            return;
        }
        scheduler.scheduleWithFixedDelay(task, initialDelay, period, unit);
    }

    /**
     * Runs are spaced from their start times, whatever each run takes.
     */
    public void scheduleAtFixedRate(SafeScheduledTask task, long initialDelay, long period, TimeUnit unit) {
        if (this.scheduler == null) {
            return;
        }
        scheduler.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

}
