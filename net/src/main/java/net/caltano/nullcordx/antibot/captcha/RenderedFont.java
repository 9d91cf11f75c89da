/*
 * Stores pre-rendered glyph variants keyed by character code and lays out text by picking one
 * random variant per character and measuring the combined bounds.
 */
package net.caltano.nullcordx.antibot.captcha;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.Data;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;

@Data
public final class RenderedFont {

    private final Int2ObjectMap<RenderedGlyphListData> charToGlyphs;

    public RenderedGlyphListData getGlyphList(char charToGet) {
        return this.charToGlyphs.get(charToGet);
    }

    /**
     * Width is the sum of each glyph's width plus fontSpace, counted after the last glyph too:
     * "ab" with widths 10 and 12 and fontSpace 2 gives 26. Height is the tallest glyph. Empty text
     * gives an empty list and 0 by 0. Each variant list must be non-empty, because nextInt(0)
     * throws.
     */
    public GlyphsBounds createGlyphsBounds(String text, int fontSpace, Random random) {
        List<RenderedGlyph> glyphs = new ArrayList<>();
        int width = 0;
        int height = 0;

        for (char c : text.toCharArray()) {
            RenderedGlyphListData renderedGlyphList = this.getGlyphList(c);
            if (renderedGlyphList == null) {
                throw new IllegalStateException("Missing rendered glyph: " + c);
            }
            List<RenderedGlyph> rotatedGlyphs = renderedGlyphList.getData();
            RenderedGlyph randomGlyph = rotatedGlyphs.get(random.nextInt(rotatedGlyphs.size()));
            int localWidth = randomGlyph.getWidth();
            int localHeight = randomGlyph.getHeight();
            width += localWidth + fontSpace;
            if (localHeight > height) {
                height = localHeight;
            }
            glyphs.add(randomGlyph);
        }

        return new GlyphsBounds(glyphs, width, height);
    }

}
