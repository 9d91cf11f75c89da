/*
 * Hands out one fast pseudo-random generator per thread, created on that thread's first call, so
 * threads never share or lock a generator.
 */
package net.caltano.nullcordx.utils;

import net.caltano.nullcordx.libs.unimi.dsi.util.XoRoShiRo128PlusRandom;

public final class RandomUtils {

    private static final ThreadLocal<XoRoShiRo128PlusRandom> FAST_RANDOM = ThreadLocal.withInitial(XoRoShiRo128PlusRandom::new);
    public static XoRoShiRo128PlusRandom getFastRandom() {
        return FAST_RANDOM.get();
    }

    private RandomUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
