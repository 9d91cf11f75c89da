/*
 * Checked exception for a failed address check, built from a message or a wrapped cause.
 */
package net.caltano.nullcordx.api.antibot.antiproxy.services;

public class ProxyServiceCheckFailedException extends Exception {
    public ProxyServiceCheckFailedException(String message) {
        super(message);
    }

    public ProxyServiceCheckFailedException(Exception e) {
        super(e);
    }
}
