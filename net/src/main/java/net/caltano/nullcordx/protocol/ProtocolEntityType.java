/*
 * Gives the numeric entity id for an item frame under a given protocol number, using rising upper
 * bounds where the first match wins; protocols above 761 get 56.
 */
package net.caltano.nullcordx.protocol;

public enum ProtocolEntityType {
    ITEM_FRAME {
        @Override
        public int getEntityIdByProtocol(int protocol) {
            if (protocol <= 404)
                return 71;
            if (protocol <= 498)
                return 35;
            if (protocol <= 578)
                return 36;
            if (protocol <= 754)
                return 38;
            if (protocol <= 758)
                return 42;
            if (protocol <= 760)
                return 45;
            if (protocol <= 761)
                return 46;

            return 56;
        }
    };

    public abstract int getEntityIdByProtocol(int protocol);
}
