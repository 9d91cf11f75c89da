// Stand-in for the host proxy: an exception that carries only its message, without a stack trace.
package net.md_5.bungee.util;

public class QuietException extends RuntimeException {

    public QuietException(String message) {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
