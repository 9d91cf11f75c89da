package net.caltano.nullcordx.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * A set of addresses: IPv4 ones as ints (what iteration gives), others as they are.
 */
public class InetAddressSet implements Iterable<Integer> {

    private final IntOpenHashSet ipv4 = new IntOpenHashSet();
    private final Set<InetAddress> others = new HashSet<>();

    public boolean add(InetAddress address) {
        if (address instanceof Inet4Address) {
            // IPv4 addresses are stored as packed ints, so two objects for the same address count
            // once.
            return this.ipv4.add(toInt(address));
        }
        return this.others.add(address);
    }

    /**
     * This unboxes, so a null argument throws NullPointerException.
     */
    public boolean add(Integer address) {
        return this.ipv4.add(address.intValue());
    }

    public boolean contains(InetAddress address) {
        if (address instanceof Inet4Address) {
            return this.ipv4.contains(toInt(address));
        }
        // IPv6 addresses are compared by equals. They never show up in iteration or size.
        return this.others.contains(address);
    }

    public void addAll(InetAddressSet set) {
        this.ipv4.addAll(set.ipv4);
        this.others.addAll(set.others);
    }

    /**
     * The number of IPv4 addresses, as many as iteration gives.
     */
    public int size() {
        return this.ipv4.size();
    }

    /**
     * The IPv4 addresses, as ints.
     */
    @Override
    public Iterator<Integer> iterator() {
        return this.ipv4.iterator();
    }

    private static int toInt(InetAddress address) {
        byte[] bytes = address.getAddress();
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
