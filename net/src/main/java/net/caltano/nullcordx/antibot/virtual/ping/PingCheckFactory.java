/*
 * Creates a new PingCheck on each call.
 */
package net.caltano.nullcordx.antibot.virtual.ping;

@FunctionalInterface
public interface PingCheckFactory {
    PingCheck create();
}
