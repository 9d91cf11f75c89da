package net.caltano.nullcordx.protocol;

/**
 * Reasons of the game event (change game state) packet.
 */
public enum ProtocolGameEventReason {
    CHANGE_GAMEMODE(3),
    START_WAITING_FOR_LEVEL_CHUNKS(13),
    ;

    private final int reason;

    ProtocolGameEventReason(int reason) {
        this.reason = reason;
    }

    public int getProtocolReasonByVersion(int version) {
        // The reason number is the same for every version.
        return reason;
    }
}
