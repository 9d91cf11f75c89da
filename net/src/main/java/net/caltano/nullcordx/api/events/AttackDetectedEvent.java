package net.caltano.nullcordx.api.events;

/**
 * Represents an event that contains the time of a detected attack.
 */
public interface AttackDetectedEvent {

    /**
     * Shared by the detected and ended attack events so a listener can read the time from either
     * kind.
     */
    long getTime();
}
