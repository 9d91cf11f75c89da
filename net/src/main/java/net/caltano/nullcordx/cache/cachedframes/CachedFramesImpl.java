/*
 * Base cache for the packets that create item frames: holds a frame id and a list of packets,
 * answers protocol lookups from the first packet only, and releases every packet in the list
 * together.
 */
package net.caltano.nullcordx.cache.cachedframes;

import io.netty.buffer.ByteBuf;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.cachedframes.CachedFrames;

/**
 * Class used for caching response required to send for creating item frame in location
 */
@RequiredArgsConstructor
@Getter
public class CachedFramesImpl<T extends ByteBufPacket> implements CachedFrames<T> {
    private final int frameId;
    private final List<T> frames;

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        // An empty list yields null instead of failing on get(0).
        if(frames.isEmpty()) return null;
        return frames.get(0).getByteBufByProtocol(protocol);
    }

    @Override
    public void release() {
        for (ByteBufPacket byteBufPacket : frames) {
            byteBufPacket.release();
        }
    }
}
