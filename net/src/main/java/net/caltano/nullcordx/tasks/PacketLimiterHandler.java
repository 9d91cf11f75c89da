/*
 * Keeps a seconds counter that a single-thread scheduler, created on load, advances once per
 * second. The counter and the scheduler are exposed to other code, and unload shuts the scheduler
 * down and drops it.
 */
package net.caltano.nullcordx.tasks;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;

public class PacketLimiterHandler extends ManagerComponent {
     /**
      * Counts ticks since the first load; unload does not reset it, so after a reload it continues
      * from its last value.
      */
     private int currentSecond = 0;
     private ScheduledExecutorService timer = null;

     public PacketLimiterHandler(NullCordXImpl nullCordX) {
          super(nullCordX, "PacketLimiterHandler");
     }

     @Override
     protected void onLoad(ForkJoinPool executor) {
          // Prevents a second scheduler and a doubled tick rate on repeated loads.
          if (this.timer != null) {
               return;
          }
          this.timer = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("NullCordX-PacketLimiter-%d").build());

          this.timer.scheduleAtFixedRate(new SafeScheduledTask(this.nullCordX.getLogger()) {
               @Override
               public void doTask() {
                    PacketLimiterHandler.this.currentSecond++;
               }
          }, 1L, 1L, TimeUnit.SECONDS);
     }

     @Override
     protected void onUnload() {
          if (this.timer == null) {
               return;
          }
          try {
               this.timer.shutdown();
               this.timer.awaitTermination(5L, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
               e.printStackTrace();
          }
          this.timer = null;
     }

     public int getCurrentSecond() {
          return this.currentSecond;
     }

     /**
      * Returns null before load and after unload.
      */
     public ScheduledExecutorService getTimer() {
          return this.timer;
     }
}
