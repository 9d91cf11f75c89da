/*
 * Pairs an encoded packet with a player name and UUID; byte lookups and release go straight to the
 * wrapped packet, so releasing this object frees that packet.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.caltano.nullcordx.api.cache.ByteBufPacket;

public class CachedPlayerInfo implements ByteBufPacket {

    /**
     * The packet is owned by this object, because release() frees it.
     */
    private final ByteBufPacket packet;
    private final String name;
    private final UUID uuid;

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        return packet.getByteBufByProtocol(protocol);
    }

    @Override
    public void release() {
        packet.release();
    }

    public CachedPlayerInfo(ByteBufPacket packet, String name, UUID uuid) {
        this.packet = packet;
        this.name = name;
        this.uuid = uuid;
    }

    public ByteBufPacket getPacket() {
        return packet;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }
}
