package net.caltano.nullcordx.api.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.plugin.Event;

/**
 * Represents an event fired when a spam attack has ended.
 */
@Getter
@RequiredArgsConstructor
public class SpamAttackEndedEvent extends Event implements AttackDetectedEvent {

    /**
     * Set once at construction and read through the shared time getter.
     */
    private final long time;
}
