/*
 * Hands each thread its own XoRoShiRo128PlusRandom, created on that thread's first call and reused
 * afterwards, so no generator is shared between threads.
 */
package net.caltano.nullcordx.api.utils;

import net.caltano.nullcordx.libs.unimi.dsi.util.XoRoShiRo128PlusRandom;
import org.jetbrains.annotations.NotNull;

public final class FastRandom {

    private static final ThreadLocal<XoRoShiRo128PlusRandom> FAST_RANDOM = ThreadLocal.withInitial(XoRoShiRo128PlusRandom::new);

    @NotNull
    public static XoRoShiRo128PlusRandom getFastRandom() {
        return FAST_RANDOM.get();
    }

    private FastRandom() {
        // Throwing here blocks reflective instantiation.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
