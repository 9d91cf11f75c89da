/*
 * Maps protocol numbers to version labels using a fixed table built once when the class loads.
 * getProtocol gives the raw lookup and may return null. getProtocolName builds on it and
 * substitutes a readable fallback, so its result is never null.
 */
package net.caltano.nullcordx.api.utils;

import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProtocolVersion {

    /**
     * Filled only in the static block and never written afterwards; keys are protocol numbers and
     * values are labels.
     */
    private static final Int2ObjectMap<String> PROTOCOLS;

    static {
        Int2ObjectMap<String> tmp = new Int2ObjectOpenHashMap<>();

        // Only the numbers put here are known; any other number, such as 48, is absent from the
        // map.
        tmp.put(47, "1.8.9");
        tmp.put(107, "1.9");
        tmp.put(108, "1.9.1");
        tmp.put(109, "1.9.2");
        tmp.put(110, "1.9.4");
        tmp.put(210, "1.10");
        tmp.put(315, "1.11");
        tmp.put(316, "1.11.1");
        tmp.put(335, "1.12");
        tmp.put(338, "1.12.1");
        tmp.put(340, "1.12.2");
        tmp.put(393, "1.13");
        tmp.put(401, "1.13.1");
        tmp.put(404, "1.13.2");
        tmp.put(477, "1.14");
        tmp.put(480, "1.14.1");
        tmp.put(485, "1.14.2");
        tmp.put(490, "1.14.3");
        tmp.put(498, "1.14.4");
        tmp.put(573, "1.15");
        tmp.put(575, "1.15.1");
        tmp.put(578, "1.15.2");
        tmp.put(735, "1.16");
        tmp.put(736, "1.16.1");
        tmp.put(751, "1.16.2");
        tmp.put(753, "1.16.3");
        tmp.put(754, "1.16.4");
        tmp.put(755, "1.17");
        tmp.put(756, "1.17.1");
        tmp.put(757, "1.18");
        tmp.put(758, "1.18.2");
        tmp.put(759, "1.19");
        tmp.put(760, "1.19.1");
        tmp.put(761, "1.19.3");
        tmp.put(762, "1.19.4");
        tmp.put(763, "1.20.1");
        tmp.put(764, "1.20.2");
        tmp.put(765, "1.20.3");

        // Assigned after every put, so the final field is set exactly once, with the table already
        // complete.
        PROTOCOLS = tmp;
    }

    @Nullable
    public static String getProtocol(int protocol) {
        // For a missing key, fastutil's get returns the map's default return value, which is null
        // here.
        return PROTOCOLS.get(protocol);
    }

    @NotNull
    public static String getProtocolName(int protocol) {
        String versions = getProtocol(protocol);
        // For example, 999 is not in the table, so the result is "Unknown (999)".
        if (versions == null) {
            return "Unknown (" + protocol + ")";
        }
        return versions;
    }

    private ProtocolVersion() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
