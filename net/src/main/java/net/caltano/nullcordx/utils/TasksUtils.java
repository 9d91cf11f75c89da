/*
 * Runs batches of fork-join tasks to completion and collects their results. executeSimpleTasks
 * either builds a pool of the requested size or takes one that is passed in, then submits every
 * task. It polls every 50 ms until no worker is active, reporting the queued count and per-second
 * progress through a MessageSupplier once a second unless captcha settings hide messages. The pool
 * is then shut down, and each task's non-null result is gathered in list order.
 */
package net.caltano.nullcordx.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.config.CaptchaSettings;

public final class TasksUtils {

  /**
   * Find and count not complete tasks
   */
  public static <T extends Future<?>> int findWaitTasksCount(final List<T> tasks) {
    int count = 0;

    for (T task : tasks) {
      if (!task.isDone()) {
        count++;
      }
    }

    return count;
  }

  /**
   * Execute tasks and return results
   */
  public static <T extends RecursiveTask<V>, V> List<V> executeSimpleTasks(
      int threads,
      final String threadName,
      final Logger logger,
      final List<T> tasks,
      final MessageSupplier message
  ) {
    // Zero or negative thread counts fall back to a single thread.
    threads = threads <= 0 ? 1 : threads;
    // The pool built here is shut down by the overload it is handed to.
    final ForkJoinPool executor = new ForkJoinPool(threads,
        new CustomFJPThreadFactory(threadName, 1), null, false);
    return executeSimpleTasks(executor, logger, tasks, message);
  }

  /**
   * Execute tasks and return results
   */
  public static <T extends RecursiveTask<V>, V> List<V> executeSimpleTasks(
      final ForkJoinPool executor,
      final Logger logger,
      final List<T> tasks,
      final MessageSupplier message
  ) {
    for (T task : tasks) {
      executor.execute(task);
    }

    long time = System.currentTimeMillis();
    long oldDataCount = 0;

    // The loop watches active workers, not the tasks themselves; get below blocks for any task
    // still unfinished.
    while (executor.getActiveThreadCount() != 0) {
      if (System.currentTimeMillis() - time >= 1000) {
        time = System.currentTimeMillis();
        final long dataToGenerate = executor.getQueuedTaskCount();
        // Progress is the drop in queued tasks since the previous report: 500 queued, then 380,
        // gives 120. The first report compares against 0, so 500 queued first gives -500.
        final long perSec = (oldDataCount - dataToGenerate);
        oldDataCount = dataToGenerate;

        if (!CaptchaSettings.IMP.CAPTCHA.AUTO_REGENERATE_HIDE_MESSAGES) {
          message.onMessage(logger, dataToGenerate, perSec);
        }
      }

      try {
        Thread.sleep(50);
      } catch (final InterruptedException e) {
        logger.log(Level.WARNING, "Failed to generate data", e);
        // On interrupt the method returns null instead of a list.
        return null;
      }
    }

    try {
      executor.shutdown();
      executor.awaitTermination(5, TimeUnit.SECONDS);
    } catch (final InterruptedException e) {
      logger.log(Level.SEVERE, "Failed to shutdown executor", e);
    }

    final List<V> result = new ArrayList<>();

    for (T task : tasks) {
      try {
        final V data = task.get();
        // Null results are skipped, so the list can be shorter than the task list.
        if (data == null) {
          continue;
        }
        result.add(data);
      } catch (final Exception e) {
        // A task that failed aborts collection with an unchecked exception wrapping the cause.
        throw new RuntimeException(e);
      }
    }

    return result;
  }

  private TasksUtils() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Receives the logger, the current queued task count and the change since the previous report.
   */
  public interface MessageSupplier {

    void onMessage(Logger logger, long dataCount, long perSecond);
  }
}
