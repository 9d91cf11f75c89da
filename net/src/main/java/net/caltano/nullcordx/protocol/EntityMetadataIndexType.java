package net.caltano.nullcordx.protocol;

/**
 * Metadata indexes of the item frame. The base entity gained fields in 1.9 (five), 1.10 (no
 * gravity), 1.14 (pose) and 1.17 (frozen ticks), which moved the frame's own fields up.
 */
public enum EntityMetadataIndexType {
    ITEM_FRAME_ITEM(0),
    ITEM_FRAME_ROTATION(1),
    ;

    private final int offset;

    EntityMetadataIndexType(int offset) {
        this.offset = offset;
    }

    /**
     * Adds the offset to a base chosen by range. For example, ITEM_FRAME_ROTATION at protocol 340
     * gives 6 + 1 = 7.
     */
    public int getIndexByProtocol(int protocol) {
        if (protocol <= 47)
            return 8 + offset;
        if (protocol <= 110)
            return 5 + offset;
        if (protocol <= 404)
            return 6 + offset;
        if (protocol <= 754)
            return 7 + offset;

        return 8 + offset;
    }
}
