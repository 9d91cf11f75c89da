/*
 * Static holder for the single NullCordX instance that API callers reach through getInstance.
 */
package net.caltano.nullcordx.api;

public class NullCordXApi {

    public static final String VERSION = "3.8.4";

    private static NullCordX instance;

    public static void setInstance(NullCordX instance0) {
        // A null argument fails at once with NullPointerException.
        if (instance0 == null) throw new NullPointerException();
        // A disabled instance is ignored without error, so getInstance keeps the earlier value, or
        // null if none was set.
        if (instance0.isDisabled()) return;
        instance = instance0;
    }

    public static NullCordX getInstance() {
        return instance;
    }

}
