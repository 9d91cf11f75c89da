/*
 * Counts elapsed seconds on one dedicated scheduler thread. The single instance is created by load
 * and read through getInstance and getCurrentSecond. Constructing an instance starts the count.
 */
package net.caltano.nullcordx.tasks;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Getter;

public class ScheduledCounter extends SafeScheduledTask {
    /**
     * Set by the first load call; later calls keep it and ignore their logger.
     */
    private static ScheduledCounter instance = null;

    private int currentSecond = 0;

    @Getter
    private final ScheduledExecutorService timer;

    public ScheduledCounter(Logger logger) {
        super(logger);
        this.timer = Executors.newScheduledThreadPool(
                1,
                new ThreadFactoryBuilder()
                        .setNameFormat("NullCordX-ScheduledCounter-%d")
                        .build()
        );
        // The first increment comes one second after construction, then one second after each run
        // ends. Going through SafeScheduledTask.run means a failure is logged and the schedule
        // keeps going.
        timer.scheduleWithFixedDelay(this, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void doTask() {
        currentSecond++;
    }

    public static void load(Logger logger) {
        if (instance != null) {
            return;
        }

        instance = new ScheduledCounter(logger);
    }

    public static ScheduledCounter getInstance() {
        return instance;
    }

    public int getCurrentSecond() {
        return currentSecond;
    }
}
