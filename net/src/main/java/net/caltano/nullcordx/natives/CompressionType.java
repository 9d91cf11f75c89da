package net.caltano.nullcordx.natives;

import java.util.Locale;

/**
 * The compression types the settings name in lower case: java, zlib, libdeflate, igzip.
 */
public enum CompressionType {
    JAVA,
    ZLIB,
    LIBDEFLATE,
    IGZIP;

    // An unknown name gives JAVA, the type every platform has.
    public static CompressionType fromName(String name) {
        for (CompressionType type : values()) {
            // Upper-casing with Locale.ROOT lets "zlib" and "Zlib" match whatever the default
            // locale is; a null name throws NullPointerException.
            if (type.name().equals(name.toUpperCase(Locale.ROOT))) {
                return type;
            }
        }
        return JAVA;
    }
}
