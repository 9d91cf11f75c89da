package net.caltano.nullcordx.api.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.plugin.Event;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.checking.CheckingUser;

/**
 * Represents an event fired when a user fails a check.
 */
@Getter
@RequiredArgsConstructor
public class UserFailedCheckEvent extends Event {

    /**
     * Both the kick type and the message are fixed when the event is created.
     */
    private final CheckingUser user;
    private final KickType kickType;
    private final String message;
}
