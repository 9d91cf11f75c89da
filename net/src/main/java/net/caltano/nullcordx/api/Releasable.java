/*
 * Single-method contract for objects that can be released.
 */
package net.caltano.nullcordx.api;

public interface Releasable {

    void release();
}
