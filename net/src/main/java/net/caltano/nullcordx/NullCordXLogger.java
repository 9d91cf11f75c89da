/*
 * Logger named NullCordX with no resource bundle, whose records also reach the given parent
 * logger's handlers.
 */
package net.caltano.nullcordx;

import java.util.logging.Logger;

public class NullCordXLogger extends Logger {

    public NullCordXLogger(Logger parent) {
        super("NullCordX", null);
        setParent(parent);
    }

}
