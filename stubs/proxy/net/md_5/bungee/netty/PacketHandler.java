// Stand-in for the host proxy: the base of the handlers that a channel's packets are given to.
package net.md_5.bungee.netty;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.PacketWrapper;

public abstract class PacketHandler extends AbstractPacketHandler {

    /**
     * False drops the packet before it is handled.
     */
    public boolean shouldHandle(PacketWrapper packet) throws Exception {
        return true;
    }

    public void exception(Throwable t) throws Exception {
    }

    /**
     * Called with every packet after its own handle method, also for packets with no class.
     */
    public void handle(PacketWrapper packet) throws Exception {
    }

    public void connected(ChannelWrapper channel) throws Exception {
    }

    public void disconnected(ChannelWrapper channel) throws Exception {
    }

    /**
     * Called on the old handler when another one takes over the channel.
     */
    public void handlerChanged() {
    }
}
