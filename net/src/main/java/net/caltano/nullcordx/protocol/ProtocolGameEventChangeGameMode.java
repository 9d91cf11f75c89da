package net.caltano.nullcordx.protocol;

/**
 * Game modes, as sent in the join game packet and with the change game mode event.
 */
public enum ProtocolGameEventChangeGameMode implements ProtocolGameEventValue {
    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3),
    ;

    private final int value;

    ProtocolGameEventChangeGameMode(int value) {
        this.value = value;
    }

    /**
     * The game mode with this number, or null if there is none.
     */
    public static ProtocolGameEventChangeGameMode getGameModeByValue(int value) {
        // This is a linear scan over the four modes. A number with no mode, such as 4 or -1,
        // yields null.
        for (ProtocolGameEventChangeGameMode gameMode : values()) {
            if (gameMode.value == value) {
                return gameMode;
            }
        }
        return null;
    }

    @Override
    public float getProtocolGameEventValueByVersion(int version) {
        // Every version gets the same number, and the version argument is ignored.
        return value;
    }
}
