package net.caltano.nullcordx.protocol;

/**
 * Status effect ids: 1-based up to 1.20.1, 0-based from 1.20.2.
 */
public enum ProtocolEffectType {
    LEVITATE(25),
    ;

    private final int id;

    ProtocolEffectType(int id) {
        this.id = id;
    }

    public int getEffectIdByProtocol(int protocol) {
        // Example: LEVITATE is 25, so protocol 764 and above sends 24.
        return protocol >= 764 ? id - 1 : id;
    }
}
