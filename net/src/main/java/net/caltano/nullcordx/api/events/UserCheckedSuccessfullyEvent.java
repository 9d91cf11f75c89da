package net.caltano.nullcordx.api.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.plugin.Event;
import net.caltano.nullcordx.api.checking.CheckingUser;

/**
 * Represents an event fired when a user is successfully checked.
 */
@Getter
@RequiredArgsConstructor
public class UserCheckedSuccessfullyEvent extends Event {

    private final CheckingUser user;
    /**
     * True when the user was kicked even though the check passed.
     */
    private final boolean kickedAfterCheck;
}
