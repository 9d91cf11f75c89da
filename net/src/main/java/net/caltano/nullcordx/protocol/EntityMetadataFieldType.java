package net.caltano.nullcordx.protocol;

/**
 * Metadata field type ids. In 1.8 a rotation is a byte (type 0); from 1.9 it is a VarInt (1).
 */
public enum EntityMetadataFieldType {
    SLOT {
        @Override
        public int getTypeByProtocol(int protocol) {
            // Inclusive thresholds checked in ascending order. For example, protocol 500 gives 6.
            if (protocol <= 340)
                return 5;
            if (protocol <= 760)
                return 6;

            return 7;
        }
    },
    VAR_INT {
        @Override
        public int getTypeByProtocol(int protocol) {
            // Protocol 47 and below give 0, and every later protocol gives 1.
            if (protocol <= 47)
                return 0;

            return 1;
        }
    },
    ;

    public abstract int getTypeByProtocol(int protocol);
}
