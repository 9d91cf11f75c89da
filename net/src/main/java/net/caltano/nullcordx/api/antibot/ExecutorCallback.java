package net.caltano.nullcordx.api.antibot;

/**
 * Callback for an asynchronous lookup; canExecute reports whether onExecute may still be run with
 * the result.
 */
public interface ExecutorCallback<T> {

    /**
     * Execute this callback when result has receive
     * @param t the result
     */
    void onExecute(T t);

    /**
     * return true if this callback can be executed
     * @return true if can
     */
    boolean canExecute();

}
