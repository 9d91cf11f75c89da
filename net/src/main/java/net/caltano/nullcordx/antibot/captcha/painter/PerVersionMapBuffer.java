/*
 * Keeps one MapBuffer per IndexesVersion, plus a map from each integer version to that variant's
 * byte array. One draw call fills every variant, and getMapDataByVersion returns the array filled
 * for the caller's version.
 */
package net.caltano.nullcordx.antibot.captcha.painter;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

@Getter
public class PerVersionMapBuffer {

    private final Map<IndexesVersion, MapBuffer> buffers;
    private final Int2ObjectMap<byte[]> buffersByVersion;

    public PerVersionMapBuffer(int width, int height, Map<IndexesVersion, ColorIndexWrapper> indexes, Int2ObjectMap<ColorIndexWrapper> indexesByVersion) {
        Map<IndexesVersion, MapBuffer> buffers = new EnumMap<>(IndexesVersion.class);

        // Buffers are keyed by each wrapper's IndexesVersion, so a later wrapper with the same
        // version replaces the earlier one.
        for (ColorIndexWrapper colorIndexWrapper : indexes.values()) {
            buffers.put(colorIndexWrapper.getIndexesVersion(), new MapBuffer(colorIndexWrapper, width, height));
        }

        this.buffers = buffers;
        Int2ObjectMap<byte[]> buffersByVersion = new Int2ObjectOpenHashMap<>();

        for (Int2ObjectMap.Entry<ColorIndexWrapper> entry : indexesByVersion.int2ObjectEntrySet()) {
            // The live array is stored, so later draw calls show through getMapDataByVersion; each
            // wrapper here needs an IndexesVersion that is also present in indexes.
            buffersByVersion.put(entry.getIntKey(), this.buffers.get(entry.getValue().getIndexesVersion()).getMapBuffer());
        }

        this.buffersByVersion = buffersByVersion;
    }

    public byte[] getMapDataByVersion(int version) {
        // Returns null for a version that was absent from indexesByVersion, since no default
        // return value is set.
        return this.buffersByVersion.get(version);
    }

    public void draw(BufferedImage image) {
        for (MapBuffer mapBuffer : this.buffers.values()) {
            mapBuffer.draw(image);
        }
    }

}
