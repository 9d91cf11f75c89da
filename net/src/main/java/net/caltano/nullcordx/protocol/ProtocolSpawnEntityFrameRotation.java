package net.caltano.nullcordx.protocol;

/**
 * The way an item frame faces. Up to 1.12.2 the spawn data is the horizontal index (south 0,
 * west 1, north 2, east 3); from 1.13 it is the direction id (north 2, south 3, west 4, east 5).
 */
public enum ProtocolSpawnEntityFrameRotation implements ProtocolSpawnEntityData {
    /**
     * The arguments are degrees, legacy index and direction id. Degrees step by 90 in the same
     * order as the legacy index.
     */
    SOUTH(0, 0, 3),
    WEST(90, 1, 4),
    NORTH(180, 2, 2),
    EAST(270, 3, 5),
    ;

    private final int degrees;
    private final int legacyData;
    private final int data;

    ProtocolSpawnEntityFrameRotation(int degrees, int legacyData, int data) {
        this.degrees = degrees;
        this.legacyData = legacyData;
        this.data = data;
    }

    /**
     * The yaw of this facing in degrees.
     */
    public int getDegrees() {
        return degrees;
    }

    @Override
    public int getData(int version) {
        // Versions below 393 get the horizontal index, and 393 and above get the direction id.
        return version < 393 ? legacyData : data;
    }
}
