package net.caltano.nullcordx.api.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.plugin.Event;

/**
 * Represents an event fired when a bot attack has ended.
 */
@Getter
@RequiredArgsConstructor
public class BotAttackEndedEvent extends Event implements AttackDetectedEvent {

    /**
     * Set once at construction, the same as on the detected event, so start and end times can be
     * paired.
     */
    private final long time;
}
