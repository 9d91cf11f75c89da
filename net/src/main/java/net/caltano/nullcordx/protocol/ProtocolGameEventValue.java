package net.caltano.nullcordx.protocol;

/**
 * The float value that goes with a game event reason.
 */
public interface ProtocolGameEventValue {

    /**
     * GameEventPacket writes 0 when no value is set.
     */
    float getProtocolGameEventValueByVersion(int version);
}
