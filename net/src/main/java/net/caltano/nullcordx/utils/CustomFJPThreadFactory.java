/*
 * Creates ForkJoinPool worker threads named "name-N" with a fixed priority; the Lombok constructor
 * takes name and priority.
 */
package net.caltano.nullcordx.utils;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CustomFJPThreadFactory implements
        ForkJoinPool.ForkJoinWorkerThreadFactory {
    private final String name;
    private final int priority;
    private final AtomicInteger threadCount = new AtomicInteger();

    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
        // getAndIncrement gives each thread a distinct number even when the pool creates threads
        // concurrently, e.g. name "X" yields X-0, X-1, X-2.
        return new CustomForkJoinWorkerThread(pool, name + "-" + threadCount.getAndIncrement(), priority);
    }

    private static class CustomForkJoinWorkerThread extends ForkJoinWorkerThread {
        @SuppressWarnings("SameParameterValue")
        public CustomForkJoinWorkerThread(final ForkJoinPool pool, String name, int priority) {
            super(pool);
            setName(name);
            setPriority(priority);
        }
    }
}
