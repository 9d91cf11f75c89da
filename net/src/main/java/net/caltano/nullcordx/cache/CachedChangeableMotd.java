/*
 * Holds the status response packets for one protocol number, one with a favicon and one without,
 * each of which can be replaced. The setters store the new packet before releasing the old one,
 * and release frees whichever of the two is present.
 */
package net.caltano.nullcordx.cache;

import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.api.cache.ByteBufPacket;

public class CachedChangeableMotd implements Releasable {

    private final int protocol;
    private ByteBufPacket motd = null;
    private ByteBufPacket motdWithoutFavicon = null;

    @Override
    public void release() {
        if (motd != null) {
            motd.release();
        }
        if (motdWithoutFavicon != null) {
            motdWithoutFavicon.release();
        }
    }

    public void setMotd(ByteBufPacket motd) {
        // The old packet is read first and released only after the field points at the
        // replacement. Setting null simply releases and clears the current packet.
        ByteBufPacket oldMotd = this.motd;
        this.motd = motd;
        if (oldMotd != null) {
            oldMotd.release();
        }
    }

    public void setMotdWithoutFavicon(ByteBufPacket motdWithoutFavicon) {
        ByteBufPacket oldMotdWithoutFavicon = this.motdWithoutFavicon;
        this.motdWithoutFavicon = motdWithoutFavicon;
        if (oldMotdWithoutFavicon != null) {
            oldMotdWithoutFavicon.release();
        }
    }

    public CachedChangeableMotd(int protocol) {
        this.protocol = protocol;
    }

    /**
     * The protocol is fixed at construction, while both packets may change later.
     */
    public int getProtocol() {
        return protocol;
    }

    public ByteBufPacket getMotd() {
        return motd;
    }

    public ByteBufPacket getMotdWithoutFavicon() {
        return motdWithoutFavicon;
    }
}
