/*
 * Runs periodic anti-bot maintenance on a private two-thread scheduler that is created on load and
 * shut down on unload. A pass once per second walks every user still being checked. It drops users
 * who disconnected or completed, and kicks and drops users past their time limit. Each remaining
 * user gets its current check ticked and is sent a ping. A task every minute calls cleanUP on four
 * managers. Up to three more tasks, each enabled by a positive minute interval in settings, purge
 * old cached users, sync users and regenerate captcha images.
 */
package net.caltano.nullcordx.tasks;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.antibot.virtual.checks.AbstractChecking;
import net.caltano.nullcordx.cache.KickGameType;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.SQLSettings;

public class AntiBotFilterHandler extends ManagerComponent {
     /**
      * Null means not loaded: onLoad creates the pool and onUnload shuts it down and clears it.
      */
     private ScheduledExecutorService timer = null;

     public AntiBotFilterHandler(NullCordXImpl nullCordX) {
          super(nullCordX, "AntiBotFilterHandler");
     }

     @Override
     protected void onLoad(ForkJoinPool executor) {
          // Makes repeated loads a no-op, so a second pool is never built and no task is scheduled
          // twice.
          if (this.timer != null) {
               return;
          }
          // With two threads a slow task, such as a long purge, can run while the per-second pass
          // keeps its pace.
          this.timer = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder().setNameFormat("NullCordX-AntiBotFilterHandler-%d").build());

          startAntiBotFilterTask();
          startCleanupTasks();
     }

     @Override
     protected void onUnload() {
          if (this.timer == null) {
               return;
          }
          try {
               this.timer.shutdown();
               // Waits at most 5 seconds for running tasks; the result is not checked, so the
               // field is cleared either way.
               this.timer.awaitTermination(5L, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
               e.printStackTrace();
          }
          // Lets a later onLoad build a fresh pool.
          this.timer = null;
     }

     private void startAntiBotFilterTask() {
          this.timer.scheduleAtFixedRate(new SafeScheduledTask(this.nullCordX.getLogger()) {
               @Override
               public void doTask() {
                    // Names are collected here and only removed in the finally block after the
                    // loop. The user manager's collection is therefore not changed while it is
                    // being iterated, and names gathered before an exception are still removed.
                    Set<String> toRemoveSet = new HashSet<>();
                    try {
                         long currTime = System.currentTimeMillis();

                         for (VirtualConnector user : AntiBotFilterHandler.this.nullCordX.getUserManager().getAllCheckingUsers()) {
                              String name = user.getName();
                              if (!user.isConnected() || user.isCompleted()) {
                                   toRemoveSet.add(name);
                                   continue;
                              }

                              // Elapsed milliseconds since join are compared with the Bedrock
                              // limit for Geyser users and the general limit for others. For
                              // example, a user who joined at 1000 and is seen at 31000 has 30000
                              // elapsed and times out if the limit is at most 30000.
                              if (currTime - user.getJoinTime() >= (user.isGeyser() ? AntibotSettings.IMP.ANTIBOT.GEYSER.BEDROCK_TIME_OUT : AntibotSettings.IMP.ANTIBOT.TIME_OUT)) {
                                   AbstractChecking checking = user.getCurrentChecking();
                                   if (checking != null) {
                                        // The kick reason names the check the user was stuck in,
                                        // when there is one.
                                        user.kick(KickGameType.TIMED_OUT, "Timeout while " + checking.getName() + " check");
                                   } else {
                                        user.kick(KickGameType.TIMED_OUT, "Timeout");
                                   }
                                   toRemoveSet.add(name);
                                   continue;
                              }

                              // Only users still connected, unfinished and within time reach here.
                              AbstractChecking checking = user.getCurrentChecking();
                              if (checking != null) {
                                   checking.onScheduledTask();
                              }

                              user.sendPing();
                         }
                    } catch (Exception e) {
                         e.printStackTrace();
                    } finally {
                         for (String remove : toRemoveSet) {
                              AntiBotFilterHandler.this.nullCordX.getUserManager().removeConnection(remove);
                         }
                    }
               }
          }, 1L, 1L, TimeUnit.SECONDS);
     }

     private void startCleanupTasks() {
          // First run 60 seconds after load, then every 60 seconds.
          this.timer.scheduleAtFixedRate(new SafeScheduledTask(this.nullCordX.getLogger()) {
               @Override
               public void doTask() {
                    AntiBotFilterHandler.this.nullCordX.getBlacklistManager().cleanUP();
                    AntiBotFilterHandler.this.nullCordX.getAntiBotCheckLimiter().cleanUP();
                    AntiBotFilterHandler.this.nullCordX.getAntiBotDirectConnection().cleanUP();
                    AntiBotFilterHandler.this.nullCordX.getAntiBotCountry().cleanUP();
               }
          }, 60L, 60L, TimeUnit.SECONDS);

          int usersPurgeTime = SQLSettings.IMP.SQL.USERS_PURGE.PURGE_CHECK_TIME;
          // Zero or below disables the purge. The minute value is both the first delay and the
          // period, so 30 gives a first purge 30 minutes after load.
          if (usersPurgeTime > 0) {
               this.timer.scheduleAtFixedRate(new SafeScheduledTask(this.nullCordX.getLogger()) {
                    @Override
                    public void doTask() {
                         // The negated memory-only flag is passed, so true means the purge is not
                         // limited to memory.
                         int cleared = AntiBotFilterHandler.this.nullCordX.getUserManager().clearOldCachedUser(SQLSettings.IMP.SQL.USERS_PURGE.PURGE_TIME, !SQLSettings.IMP.SQL.USERS_PURGE.PURGE_ONLY_MEMORY);
                         AntiBotFilterHandler.this.nullCordX.getLogger().log(Level.INFO, "Cleared " + cleared + " cached players.");
                    }
               }, usersPurgeTime, usersPurgeTime, TimeUnit.MINUTES);
          }

          int usersSyncTime = SQLSettings.IMP.SQL.USERS_SYNC_CHECK_TIME;
          if (usersSyncTime > 0) {
               this.timer.scheduleAtFixedRate(new SafeScheduledTask(this.nullCordX.getLogger()) {
                    @Override
                    public void doTask() {
                         int sync = AntiBotFilterHandler.this.nullCordX.getUserManager().syncUsers();
                         AntiBotFilterHandler.this.nullCordX.getLogger().log(Level.INFO, "Synchronized " + sync + " cached players.");
                    }
               }, usersSyncTime, usersSyncTime, TimeUnit.MINUTES);
          }

          int captchaRegenTime = CaptchaSettings.IMP.CAPTCHA.AUTO_REGENERATE_TIME;
          if (captchaRegenTime > 0) {
               this.timer.scheduleAtFixedRate(new SafeScheduledTask(this.nullCordX.getLogger()) {
                    @Override
                    public void doTask() {
                         // When no loading executor is available this run does nothing, and
                         // regeneration is tried again next period.
                         ExecutorService executor = AntiBotFilterHandler.this.nullCordX.getLoadingExecutor();
                         if (executor != null) {
                              AntiBotFilterHandler.this.nullCordX.getCaptchaGenerator().generateImages(executor, CaptchaSettings.IMP.CAPTCHA.AUTO_REGENERATE_HIDE_MESSAGES, false);
                         }
                    }
               }, captchaRegenTime, captchaRegenTime, TimeUnit.MINUTES);
          }
     }
}
