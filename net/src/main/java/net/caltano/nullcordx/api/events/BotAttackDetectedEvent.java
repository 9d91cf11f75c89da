package net.caltano.nullcordx.api.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.plugin.Event;

/**
 * Represents an event fired when a bot attack is detected.
 */
@Getter
@RequiredArgsConstructor
public class BotAttackDetectedEvent extends Event implements AttackDetectedEvent {

    /**
     * Set once at construction; the meaning of the timestamp is fixed by whoever fires the event.
     */
    private final long time;
}
