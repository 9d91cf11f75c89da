/*
 * Holds lists of CachedFallData keyed by protocol version and releases all of them together;
 * getFallDataByProtocol returns null for a version that has no entry.
 */
package net.caltano.nullcordx.cache;

import java.util.List;

import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;

public class CachedPerVersionFallData implements Releasable {

    private final Int2ObjectMap<List<CachedFallData>> data;

    public List<CachedFallData> getFallDataByProtocol(int protocol) {
        return data.get(protocol);
    }

    @Override
    public void release() {
        // Every entry in every list is released, once for each time it appears.
        for (List<CachedFallData> data : this.data.values()) {
            for (CachedFallData cachedFallData : data) {
                cachedFallData.release();
            }
        }
    }

    public CachedPerVersionFallData(Int2ObjectMap<List<CachedFallData>> data) {
        this.data = data;
    }
}
