/*
 * Lists the three forwarding modes a caller can choose between.
 */
package net.caltano.nullcordx.api.forwarding;

public enum ForwardingMode {

    BUNGEECORD_LEGACY, BUNGEEGUARD, VELOCITY_MODERN
}
