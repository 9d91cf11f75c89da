/*
 * Maps numeric protocol version ids to the release labels they belong to, for display. A static
 * block fills one lookup table when the class loads. getProtocol returns the raw entry or null,
 * and getProtocolName adds a fallback label for unlisted ids.
 */
package net.caltano.nullcordx.utils;

import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public final class ProtocolVersion {

    /**
     * Keyed by protocol number; one id may stand for several releases, as 47 maps to "1.8.x".
     */
    private static final Int2ObjectMap<String> PROTOCOLS;

    static {
        final Int2ObjectMap<String> tmp = new Int2ObjectOpenHashMap<>();

        tmp.put(47, "1.8.x");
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

        PROTOCOLS = tmp;
    }

    /**
     * Returns null for any id not in the table, such as 0 or 763.
     */
    public static String getProtocol(final int protocol) {
        return PROTOCOLS.get(protocol);
    }

    /**
     * Never returns null: an unlisted id like 999 yields "Unknown (999)".
     */
    public static String getProtocolName(final int protocol) {
        final String versions = getProtocol(protocol);
        if (versions == null)
            return "Unknown (" + protocol + ")";
        return versions;
    }

    /**
     * Throws so that even a reflective call cannot create an instance; all members are static.
     */
    private ProtocolVersion() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
