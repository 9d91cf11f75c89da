/*
 * Unchecked exception that carries only a message.
 */
package net.caltano.nullcordx;

public class NullCordXException extends RuntimeException {
    public NullCordXException(String msg) {
        super(msg);
    }
}
