package net.caltano.nullcordx.antibot.captcha.painter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.experimental.UtilityClass;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolMapData;
import net.md_5.bungee.protocol.ProtocolConstants;

/**
 * The map colour tables per palette version. A map colour index is base * 4 + shade; bases 0 to 3
 * are transparent. Each table maps every 24-bit RGB value to the nearest map colour of its version
 * and is computed on load.
 */
@UtilityClass
public class MapPalette {

    /**
     * The map base colours, in base order. 1.8 knows the first 36, 1.12 the first 52, 1.16 the first
     * 59 and 1.17 all 62.
     */
    private static final int[] BASE_COLORS = {
            0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
            0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
            0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
            0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
            0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
            0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C,
            0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86,
            0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796
    };
    /**
     * Multiplier per shade, in shade order 0 to 3. For example, base 0x7FB238 with shade 180 gets
     * red 127 * 180 / 255 = 89.
     */
    private static final int[] SHADES = {180, 220, 255, 135};

    /**
     * Loading builds complete new maps and only then swaps these references in, so imageToMapData,
     * which takes no lock, sees either the old maps or the new ones.
     */
    private static volatile Map<IndexesVersion, ColorIndexWrapper> indexes = new EnumMap<>(IndexesVersion.class);
    private static volatile Int2ObjectMap<ColorIndexWrapper> indexesByProtocol = new Int2ObjectOpenHashMap<>();
    private static boolean loadedOnly1_8;

    /**
     * Computes the tables once; later calls keep them unless the 1.8-only setting changed.
     */
    public static synchronized void loadPaletteColors() {
        boolean only1_8 = CaptchaSettings.IMP.CAPTCHA.USE_ONLY_1_8_PALETTE;
        // A rebuild happens only when nothing is loaded or when the 1.8-only setting differs from
        // the one used last time.
        if (!indexes.isEmpty() && only1_8 == loadedOnly1_8) {
            return;
        }
        Map<IndexesVersion, ColorIndexWrapper> wrappers = new EnumMap<>(IndexesVersion.class);
        for (IndexesVersion version : IndexesVersion.values()) {
            if (only1_8 && version != IndexesVersion.V1_8) {
                continue;
            }
            ColorIndexWrapper wrapper = new ColorIndexWrapper(version);
            wrapper.setIndexes(createIndexes(createColors(getBaseCount(version))));
            wrapper.setCanBeLoaded(true);
            wrappers.put(version, wrapper);
        }
        Int2ObjectMap<ColorIndexWrapper> byProtocol = new Int2ObjectOpenHashMap<>();
        for (int protocol : ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED) {
            // Protocols above 765 default to V1_17 and the rest to V1_8. After that, the last
            // predicate that matches in enum order wins.
            IndexesVersion version = protocol > 765 ? IndexesVersion.V1_17 : IndexesVersion.V1_8;
            for (IndexesVersion candidate : IndexesVersion.values()) {
                if (candidate.getPredicate().test(protocol)) {
                    version = candidate;
                }
            }
            // When only V1_8 was built, every protocol falls back to the V1_8 wrapper.
            byProtocol.put(protocol, wrappers.getOrDefault(version, wrappers.get(IndexesVersion.V1_8)));
        }
        indexes = wrappers;
        indexesByProtocol = byProtocol;
        loadedOnly1_8 = only1_8;
    }

    /**
     * Frees the tables (about 16 MB each) unless they are to stay loaded.
     */
    public static synchronized void unloadPaletteColors() {
        if (CaptchaSettings.IMP.CAPTCHA.ALWAYS_LOAD_MAP_PALETTE) {
            return;
        }
        for (ColorIndexWrapper wrapper : indexes.values()) {
            wrapper.setCanBeLoaded(false);
            wrapper.setIndexes(null);
        }
        indexes = new EnumMap<>(IndexesVersion.class);
        indexesByProtocol = new Int2ObjectOpenHashMap<>();
    }

    /**
     * Converts a 128x128 int-backed image into the map colours of every loaded version.
     */
    public static ProtocolMapData imageToMapData(BufferedImage image) {
        // After an unload both maps are empty, so the buffer holds no version data.
        PerVersionMapBuffer buffer = new PerVersionMapBuffer(MapCanvasConstants.WIDTH, MapCanvasConstants.HEIGHT, indexes, indexesByProtocol);
        buffer.draw(image);
        return new ProtocolMapData(MapCanvasConstants.WIDTH, MapCanvasConstants.HEIGHT, 0, 0, buffer);
    }

    /**
     * Every colour of the 1.17 palette except the transparent ones, in index order.
     */
    public static Color[] createColorsWithoutTransparentFor_1_17() {
        int[] colors = createColors(getBaseCount(IndexesVersion.V1_17));
        Color[] result = new Color[colors.length];
        for (int i = 0; i < colors.length; i++) {
            result[i] = new Color(colors[i]);
        }
        return result;
    }

    private static int getBaseCount(IndexesVersion version) {
        switch (version) {
            case V1_8:
                return 36;
            case V1_12:
                return 52;
            case V1_16:
                return 59;
            default:
                return 62;
        }
    }

    /**
     * The RGB of map colour indexes 4 to baseCount * 4 - 1, so entry i is index i + 4.
     */
    private static int[] createColors(int baseCount) {
        // Base 0 is skipped because it is transparent, so 36 bases give 35 * 4 = 140 entries.
        int[] colors = new int[(baseCount - 1) * SHADES.length];
        for (int i = 0; i < colors.length; i++) {
            int base = BASE_COLORS[i / SHADES.length + 1];
            int shade = SHADES[i % SHADES.length];
            int r = ((base >> 16) & 0xFF) * shade / 255;
            int g = ((base >> 8) & 0xFF) * shade / 255;
            int b = (base & 0xFF) * shade / 255;
            colors[i] = (r << 16) | (g << 8) | b;
        }
        return colors;
    }

    /**
     * Nearest colour (squared RGB distance, the lower index on a tie) for every RGB value. The RGB
     * cube is split into 16x16x16 cells; per cell only the colours that can be nearest to some
     * point of it are compared.
     */
    private static byte[] createIndexes(int[] colors) {
        // One byte per 24-bit RGB value, 16 MB. Indexes above 127 (up to 247 with 62 bases) are
        // stored as negative bytes.
        byte[] result = new byte[1 << 24];
        IntStream.range(0, 4096).parallel().forEach(cell -> {
            // The cell number packs three 4-bit coordinates. For example, cell 0x123 starts at r0
            // 16, g0 32, b0 48.
            int r0 = (cell >> 8) << 4;
            int g0 = ((cell >> 4) & 0xF) << 4;
            int b0 = (cell & 0xF) << 4;
            // The bound is the smallest, over all colours, of the farthest distance to the cell. A
            // colour whose nearest distance exceeds it cannot win anywhere in the cell, so the
            // pruning never changes the result.
            long bound = Long.MAX_VALUE;
            for (int color : colors) {
                bound = Math.min(bound, maxBoxDistance(color, r0, g0, b0));
            }
            int[] candidates = new int[colors.length];
            int count = 0;
            for (int i = 0; i < colors.length; i++) {
                if (minBoxDistance(colors[i], r0, g0, b0) <= bound) {
                    candidates[count++] = i;
                }
            }
            for (int r = r0; r < r0 + 16; r++) {
                for (int g = g0; g < g0 + 16; g++) {
                    for (int b = b0; b < b0 + 16; b++) {
                        // The candidates are never empty, because the colour that sets the bound
                        // has a nearest distance no greater than its farthest. The strict <
                        // together with ascending candidate order keeps the lower index on a tie.
                        int best = candidates[0];
                        int bestDistance = Integer.MAX_VALUE;
                        for (int c = 0; c < count; c++) {
                            int color = colors[candidates[c]];
                            int dr = ((color >> 16) & 0xFF) - r;
                            int dg = ((color >> 8) & 0xFF) - g;
                            int db = (color & 0xFF) - b;
                            int distance = dr * dr + dg * dg + db * db;
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = candidates[c];
                            }
                        }
                        result[(r << 16) | (g << 8) | b] = (byte) (best + 4);
                    }
                }
            }
        });
        return result;
    }

    private static long minBoxDistance(int color, int r0, int g0, int b0) {
        return square(axisDistance((color >> 16) & 0xFF, r0)) + square(axisDistance((color >> 8) & 0xFF, g0)) + square(axisDistance(color & 0xFF, b0));
    }

    private static long maxBoxDistance(int color, int r0, int g0, int b0) {
        return square(farDistance((color >> 16) & 0xFF, r0)) + square(farDistance((color >> 8) & 0xFF, g0)) + square(farDistance(color & 0xFF, b0));
    }

    /**
     * Distance from the value to the range start to start + 15, and 0 inside that range.
     */
    private static int axisDistance(int value, int start) {
        return value < start ? start - value : Math.max(0, value - (start + 15));
    }

    private static int farDistance(int value, int start) {
        return Math.max(Math.abs(value - start), Math.abs(value - (start + 15)));
    }

    private static long square(int value) {
        return (long) value * value;
    }
}
