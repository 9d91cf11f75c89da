package net.caltano.nullcordx.api.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.plugin.Event;
import net.caltano.nullcordx.api.NullCordX;

/**
 * Represents an event fired when NullCordX is reloaded.
 */
@Getter
@RequiredArgsConstructor
public class NullCordXReloadEvent extends Event {

    /**
     * Gives listeners the instance that was just reloaded.
     */
    private final NullCordX nullCordX;
}
