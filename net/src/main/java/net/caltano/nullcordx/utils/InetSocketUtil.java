package net.caltano.nullcordx.utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.regex.Pattern;

import com.google.common.net.InetAddresses;

public final class InetSocketUtil {

    /**
     * An IPv6 address in text, full or shortened with "::".
     */
    public static final Pattern IP_V_6_PATTERN = Pattern.compile("(?i)(?<![0-9a-f:])(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}|(?:[0-9a-f]{1,4}:){0,6}[0-9a-f]{0,4}::(?:[0-9a-f]{1,4}:){0,6}[0-9a-f]{0,4}(?![0-9a-f:])");

    private InetSocketUtil() {
    }

    /**
     * The address written in the text, or null when it is not a literal IP address; no name is
     * looked up.
     */
    public static InetAddress getAddressSafe(String address) {
        // The literal check comes first, so forString does not throw for input that reaches it.
        if (address == null || !InetAddresses.isInetAddress(address)) {
            return null;
        }
        return InetAddresses.forString(address);
    }

    public static boolean isIPv4(String address) {
        return address != null && address.indexOf(':') < 0 && InetAddresses.isInetAddress(address);
    }

    /**
     * The IP address of a socket address, or null for another kind of address.
     */
    public static InetAddress getAddress(SocketAddress address) {
        // An unresolved InetSocketAddress also yields null here.
        return address instanceof InetSocketAddress inetSocketAddress ? inetSocketAddress.getAddress() : null;
    }
}
