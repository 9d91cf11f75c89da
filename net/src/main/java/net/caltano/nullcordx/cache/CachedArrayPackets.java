/*
 * Holds an array of prebuilt packets so callers can fetch one by position and free all of them
 * together through release.
 */
package net.caltano.nullcordx.cache;

import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.api.cache.ByteBufPacket;

public class CachedArrayPackets implements Releasable {

    private final ByteBufPacket[] packets;

    @Override
    public void release() {
        for (ByteBufPacket packet : packets) {
            packet.release();
        }
    }

    /**
     * Any index outside 0 to length minus 1 gives null instead of an exception; with three
     * packets, index 3 or -1 both return null.
     */
    public ByteBufPacket getByIndex(int index) {
        if (index < 0 || index > packets.length - 1) {
            return null;
        }
        return packets[index];
    }

    public CachedArrayPackets(ByteBufPacket[] packets) {
        this.packets = packets;
    }
}
