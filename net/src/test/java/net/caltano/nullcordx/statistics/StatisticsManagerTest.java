package net.caltano.nullcordx.statistics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.api.events.BotAttackDetectedEvent;
import net.caltano.nullcordx.api.events.BotAttackEndedEvent;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.google.inject.Guice;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatisticsManagerTest {

    @Test
    void botThresholdStartsAndProtectionTimeEndsTheAttack() throws Exception {
        BungeeCord bungee = new BungeeCord();
        AttackListener listener = new AttackListener();
        List<Event> events = listener.events;
        // Registered with no owning plugin; the handlers still receive the attack events.
        bungee.getPluginManager().registerListener(null, listener);
        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        NullCordXImpl nullCordX = Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger))
                .getInstance(NullCordXImpl.class);
        // Shared static settings, set before load: 3 new players within 1000 ms start an attack,
        // and 1500 ms of protection ends it. They stay set for later tests in the same JVM.
        AntibotSettings.IMP.ANTIBOT.BOT_ATTACK_DETECTION.BOT_THRESHOLD = 3;
        AntibotSettings.IMP.ANTIBOT.BOT_ATTACK_DETECTION.BOT_THRESHOLD_TIME = 1000;
        AntibotSettings.IMP.ANTIBOT.BOT_ATTACK_DETECTION.BOT_PROTECTION_TIME = 1500;
        StatisticsManagerImpl statistics = nullCordX.getStatisticsManager();
        statistics.load(ForkJoinPool.commonPool());
        try {
            statistics.getBotStatistics().addCounterAndCheckAttack();
            statistics.getBotStatistics().addCounterAndCheckAttack();
            assertFalse(nullCordX.isUnderBotAttack());
            // The third new player in the window reaches the threshold, as VirtualConnector counts them.
            statistics.getBotStatistics().addCounterAndCheckAttack();
            assertTrue(nullCordX.isUnderBotAttack());

            // The events are checked only after a pause, since the detected event may be fired
            // later than the flag is set.
            Thread.sleep(1300);
            assertEquals(1, events.size());
            assertTrue(events.get(0) instanceof BotAttackDetectedEvent);

            // With no new players the count stays under the threshold, so the protection time ends it.
            Thread.sleep(2500);
            // By now 3800 ms have passed, more than the 1000 ms window plus 1500 ms protection.
            assertFalse(nullCordX.isUnderBotAttack());
            assertEquals(2, events.size());
            assertTrue(events.get(1) instanceof BotAttackEndedEvent);
        } finally {
            // Unloaded in finally, so its scheduled tasks stop even when an assert fails.
            statistics.unload();
        }
    }

    /**
     * Public class and handlers, as the event bus calls them by reflection.
     */
    public static class AttackListener implements Listener {
        /**
         * Events are added on the thread that fires them while the test thread reads, hence the
         * concurrent list.
         */
        private final List<Event> events = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onDetected(BotAttackDetectedEvent event) {
            events.add(event);
        }

        @EventHandler
        public void onEnded(BotAttackEndedEvent event) {
            events.add(event);
        }
    }
}
