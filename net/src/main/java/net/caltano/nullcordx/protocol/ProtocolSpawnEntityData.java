package net.caltano.nullcordx.protocol;

/**
 * The data field of the spawn entity packet, which depends on the entity type and the version.
 */
public interface ProtocolSpawnEntityData {

    /**
     * The result depends on the protocol number. Frame rotation changes layout at 393.
     */
    int getData(int version);
}
