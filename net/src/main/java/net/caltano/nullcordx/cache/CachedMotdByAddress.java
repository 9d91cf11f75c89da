/*
 * A cached status response that also keeps the client address it was built for, alongside the
 * serialized buffer from its parent.
 */
package net.caltano.nullcordx.cache;

import java.net.InetAddress;

import net.md_5.bungee.api.ServerPing;

public class CachedMotdByAddress extends CachedMotd {
    private final InetAddress address;

    public CachedMotdByAddress(ServerPing serverPing, InetAddress address) {
        super(serverPing);
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }
}
