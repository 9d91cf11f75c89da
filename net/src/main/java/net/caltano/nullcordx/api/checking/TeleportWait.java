package net.caltano.nullcordx.api.checking;

import lombok.ToString;
import lombok.Value;

/**
 * Teleport Wait object
 */
@Value
public class TeleportWait {

    /**
     * Id the client must echo back to confirm the teleport.
     */
    int exceptedTeleportId;
    /**
     * Left out of toString because a runnable prints nothing useful.
     */
    @ToString.Exclude
    Runnable future;
    /**
     * Time the wait was created, usable to time out unanswered teleports.
     */
    long time;

    /**
     * Check teleport id correct with waiting teleport
     *
     * @param id the id
     * @return true/false
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isCorrectId(int id) {
        // Exact match only; a stale or reordered id does not confirm.
        return exceptedTeleportId == id;
    }

}
