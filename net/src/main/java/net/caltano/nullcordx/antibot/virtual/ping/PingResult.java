/*
 * Immutable pair built by Lombok @Value. secondPing is null when no second ping was collected.
 */
package net.caltano.nullcordx.antibot.virtual.ping;

import lombok.Value;

@Value
public class PingResult {

    long ping;
    Long secondPing;
}
