/*
 * Holds a volatile cancelled flag, with Lombok accessors, so a change made on one thread is seen
 * by others without locking.
 */
package net.caltano.nullcordx.antibot.captcha;

import lombok.Data;

@Data
public class GenerationStateWrapper {
    private volatile boolean cancelled = false;
}
