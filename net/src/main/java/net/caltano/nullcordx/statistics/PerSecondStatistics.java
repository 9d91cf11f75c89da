/*
 * Accumulates a count from any thread. On each handle call it publishes the amount added since the
 * previous call as the current value and tracks the highest such value.
 */
package net.caltano.nullcordx.statistics;

import java.util.concurrent.atomic.LongAdder;

import lombok.Getter;

public class PerSecondStatistics {

    private final LongAdder value = new LongAdder();
    private long currentValue = 0;
    @Getter
    private long maxValue = 0;

    public void increment() {
        this.value.increment();
    }

    public void increment(long value) {
        this.value.add(value);
    }

    public long getValue() {
        return this.currentValue;
    }

    public void reset() {
        this.value.reset();
        this.currentValue = 0;
        this.maxValue = 0;
    }

    public void handle() {
        long currentValue = this.value.sum();
        this.value.reset();
        // Example: windows of 40, 90 and 60 give values 40, 90 and 60 in turn, and maxValue 90.
        if (currentValue > this.maxValue) {
            this.maxValue = currentValue;
        }
        this.currentValue = currentValue;
    }

}
