/*
 * Models four item frame rotations with values 0 to 3, in the order UP, RIGHT, DOWN, LEFT. Degrees
 * convert to a type, and a type can be mirrored, looked up by value, or stepped forward or back
 * through links set in the static block.
 */
package net.caltano.nullcordx.protocol;

public enum ProtocolItemFrameRotationType {
    UP(0),
    RIGHT(1),
    DOWN(2),
    LEFT(3),
    ;

    /**
     * Only exact 90, 180 and 270 match; any other value, including 360, -90 or 45, gives UP.
     */
    public static ProtocolItemFrameRotationType degreesToType(int degrees) {
        switch (degrees) {
            case 90:
                return RIGHT;
            case 180:
                return DOWN;
            case 270:
                return LEFT;
            default:
                return UP;
        }
    }

    /**
     * Swaps LEFT and RIGHT and keeps UP and DOWN; a null argument makes the enum switch throw
     * NullPointerException.
     */
    public static ProtocolItemFrameRotationType findRotation(ProtocolItemFrameRotationType rotationType) {
        switch (rotationType) {
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            case DOWN:
                return DOWN;
            default:
                return UP;
        }
    }

    /**
     * Looks up the type whose stored rotation value is given; null if none has it.
     */
    public static ProtocolItemFrameRotationType findRotation(int rotation) {
        for (ProtocolItemFrameRotationType type : values()) {
            if (type.rotation == rotation) {
                return type;
            }
        }
        return null;
    }

    static {
        // Runs after all four constants are built, so the links are set here rather than in the
        // constructor and the fields cannot be final. next walks UP, RIGHT, DOWN, LEFT and back to
        // UP, and prev walks the reverse.
        UP.nextRotation = RIGHT;
        UP.prevRotation = LEFT;
        RIGHT.nextRotation = DOWN;
        RIGHT.prevRotation = UP;
        DOWN.nextRotation = LEFT;
        DOWN.prevRotation = RIGHT;
        LEFT.nextRotation = UP;
        LEFT.prevRotation = DOWN;
    }

    private final int rotation;
    private ProtocolItemFrameRotationType nextRotation;
    private ProtocolItemFrameRotationType prevRotation;

    ProtocolItemFrameRotationType(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public ProtocolItemFrameRotationType getNextRotation() {
        return nextRotation;
    }

    public ProtocolItemFrameRotationType getPrevRotation() {
        return prevRotation;
    }
}
