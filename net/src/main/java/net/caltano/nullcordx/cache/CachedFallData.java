/*
 * Holds the precomputed numbers and two block packets for one falling check, tied to a block type.
 * Every value is fixed at construction. Either packet may be null, and release frees only those
 * present.
 */
package net.caltano.nullcordx.cache;

import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.protocol.ProtocolBlockType;

public class CachedFallData implements Releasable {

    private final ProtocolBlockType blockType;
    private final int spawnY;
    private final int hitTick;
    /**
     * Nothing in this class derives hitTickHalf from hitTick, so whoever builds the object must
     * supply both values so that they agree.
     */
    private final int hitTickHalf;
    private final int platformY;
    private final double blockOffset;
    /**
     * The two packets are the only fields that release touches; the numeric values need no
     * cleanup.
     */
    private final ByteBufPacket solidBlocks;
    private final ByteBufPacket emptyBlocks;

    @Override
    public void release() {
        if (solidBlocks != null) {
            solidBlocks.release();
        }
        if (emptyBlocks != null) {
            emptyBlocks.release();
        }
    }

    @Override
    public String toString() {
        // Only blockType appears in the string, so two instances that differ in any other value
        // print the same.
        return "CachedFallData{" +
                "blockType=" + blockType +
                '}';
    }

    public CachedFallData(ProtocolBlockType blockType, int spawnY, int hitTick, int hitTickHalf, int platformY, double blockOffset,
                          ByteBufPacket solidBlocks, ByteBufPacket emptyBlocks) {
        this.blockType = blockType;
        this.spawnY = spawnY;
        this.hitTick = hitTick;
        this.hitTickHalf = hitTickHalf;
        this.platformY = platformY;
        this.blockOffset = blockOffset;
        this.solidBlocks = solidBlocks;
        this.emptyBlocks = emptyBlocks;
    }

    public ProtocolBlockType getBlockType() {
        return blockType;
    }

    public int getSpawnY() {
        return spawnY;
    }

    public int getHitTick() {
        return hitTick;
    }

    public int getHitTickHalf() {
        return hitTickHalf;
    }

    public int getPlatformY() {
        return platformY;
    }

    public double getBlockOffset() {
        return blockOffset;
    }

    public ByteBufPacket getSolidBlocks() {
        return solidBlocks;
    }

    public ByteBufPacket getEmptyBlocks() {
        return emptyBlocks;
    }
}
