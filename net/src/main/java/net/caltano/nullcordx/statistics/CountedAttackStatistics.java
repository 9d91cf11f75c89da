/*
 * Detects bursts of one counted event and raises start and end notifications for them.
 * addCounterAndCheckAttack counts events and sets underAttack once the count reaches threshold.
 * handleCounter keeps the peak and clears the counter every protectionThresholdTime ms.
 * handleProtectionCheck ends the attack after protectionTime ms if the current window's count is
 * below threshold. handleEvent turns changes of underAttack into a warning, an optional plugin
 * event and an optional task. Until load runs, every limit is Integer.MAX_VALUE, so the count must
 * reach that value before triggering.
 */
package net.caltano.nullcordx.statistics;

import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;

import lombok.Getter;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Event;
import net.caltano.nullcordx.NullCordXImpl;

public class CountedAttackStatistics {

    @Getter
    private final String name;
    private final LongAdder counter = new LongAdder();
    private final Runnable onStartTask;
    private final Runnable onEndTask;
    private final EventFactory onStartEventFactory;
    private final EventFactory onEndEventFactory;
    private final NullCordXImpl nullCordX;
    @Getter
    private long maxValueEver = 0;
    /**
     * The state last acted on by handleEvent; comparing it with underAttack makes start and end
     * actions run once per transition instead of on every call.
     */
    private boolean beforeAttack = false;
    @Getter
    private volatile boolean underAttack = false;
    /**
     * Set by trigger or by a still-under-attack check, and set to 0 by unTrigger.
     */
    private volatile long protectionTimestamp = 0;
    /**
     * Starts at 0, so for any realistic limit the first handleCounter call resets the counter.
     */
    private long checkTimestamp = 0;
    private int threshold = Integer.MAX_VALUE;
    private int protectionTime = Integer.MAX_VALUE;
    private int protectionThresholdTime = Integer.MAX_VALUE;

    public CountedAttackStatistics(NullCordXImpl nullCordX, String name, EventFactory onStartEventFactory, EventFactory onEndEventFactory) {
        this(nullCordX, name, onStartEventFactory, onEndEventFactory, null, null);
    }

    public CountedAttackStatistics(NullCordXImpl nullCordX, String name, EventFactory onStartEventFactory, EventFactory onEndEventFactory, Runnable onStartTask, Runnable onEndTask) {
        this.nullCordX = nullCordX;
        this.name = name;
        this.onStartEventFactory = onStartEventFactory;
        this.onEndEventFactory = onEndEventFactory;
        this.onStartTask = onStartTask;
        this.onEndTask = onEndTask;
    }

    public void load(int threshold, int protectionTime, int protectionThresholdTime) {
        this.threshold = threshold;
        this.protectionTime = protectionTime;
        this.protectionThresholdTime = protectionThresholdTime;
    }

    public long getCounter() {
        return this.counter.sum();
    }

    public void addCounterAndCheckAttack() {
        this.counter.increment();
        // With threshold 100, the increment that brings the window count to 100 triggers. Later
        // increments skip trigger, so they do not refresh protectionTimestamp.
        if (!this.underAttack && this.counter.sum() >= this.threshold) {
            this.trigger();
        }
    }

    public void handleProtectionCheck() {
        long time = System.currentTimeMillis();
        // Example: protectionTime 5000, triggered at t. From t+5000 on, a count still at or above
        // threshold renews the timestamp for another 5000 ms; a lower count ends the attack. The
        // count checked is the current window's, since handleCounter may have cleared it.
        if (this.underAttack && time - this.protectionTimestamp >= this.protectionTime) {
            long currentCounter = this.counter.sum();
            if (currentCounter >= this.threshold) {
                this.protectionTimestamp = System.currentTimeMillis();
                this.nullCordX.sendDebugLogIfEnabled("We are still under attack in counter " + this.name + ". Count " + currentCounter + " > " + this.threshold);
            } else {
                this.unTrigger();
            }
        }
    }

    public void handleCounter() {
        long time = System.currentTimeMillis();
        if (time - this.checkTimestamp >= this.protectionThresholdTime) {
            long currentValue = this.counter.sum();
            this.nullCordX.sendDebugLogIfEnabled("Resetting " + this.name + " counter. Current value " + currentValue);
            // The peak is taken before the reset, so maxValueEver is the highest count any single
            // window reached.
            if (currentValue > this.maxValueEver) {
                this.maxValueEver = currentValue;
            }
            this.counter.reset();
            this.checkTimestamp = time;
        }
    }

    /**
     * Runs on the caller's thread. On a start the order is warning, start event, start task; an
     * end follows the same order.
     */
    public void handleEvent() {
        if (this.underAttack) {
            if (!this.beforeAttack) {
                this.beforeAttack = true;
                this.nullCordX.getLogger().log(Level.WARNING, this.name + " attack detected!");
                if (this.onStartEventFactory != null) {
                    ProxyServer.getInstance().getPluginManager().callEvent(this.onStartEventFactory.createEvent());
                }
                if (this.onStartTask != null) {
                    this.onStartTask.run();
                }
            }
        } else if (this.beforeAttack) {
            this.beforeAttack = false;
            this.nullCordX.getLogger().log(Level.WARNING, "It looks like the " + this.name + " attack has finished.");
            if (this.onEndEventFactory != null) {
                ProxyServer.getInstance().getPluginManager().callEvent(this.onEndEventFactory.createEvent());
            }
            if (this.onEndTask != null) {
                this.onEndTask.run();
            }
        }
    }

    public void trigger() {
        this.underAttack = true;
        this.protectionTimestamp = System.currentTimeMillis();
    }

    public void unTrigger() {
        this.underAttack = false;
        this.protectionTimestamp = 0;
    }

    /**
     * Leaves underAttack and the timestamps alone, so an attack in progress stays active.
     */
    public void reset() {
        this.counter.reset();
        this.maxValueEver = 0;
    }

    /**
     * Called once per start or end transition in handleEvent to build the event passed to the
     * plugin manager.
     */
    public interface EventFactory {
        Event createEvent();
    }
}
