package net.caltano.nullcordx.antibot.captcha.tasks.font;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;
import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.captcha.RenderedGlyph;
import net.caltano.nullcordx.antibot.captcha.RenderedGlyphListData;
import net.caltano.nullcordx.antibot.captcha.settings.FontCacheType;
import net.caltano.nullcordx.config.CaptchaSettings.CAPTCHA.RENDER_LAYER_TEMPLATES.DEFAULT_FONT_DATA;
import net.caltano.nullcordx.config.FilePaths;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Renders every character of the set, from each enabled logical font and each custom font file
 * that can display all of them, into glyph bit sets: one unrotated variant plus rotateCount
 * rotated ones per character. With outline the glyph is drawn as its stroked outline. The result
 * is cached in cacheDirectory under a name made from the inputs' hash, which is also its file
 * name.
 */
@RequiredArgsConstructor
public class FontListDataTask extends RecursiveTask<FontListData> {
    /**
     * Rotated variants are spread evenly from -25 to +25 degrees.
     */
    private static final int MAX_ROTATION_DEGREES = 25;
    /**
     * No transform, no antialiasing hint and fractional metrics, so outlines and advances are
     * measured at fontSize without device scaling.
     */
    private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, false, true);

    private final int fontSize;
    private final int width;
    private final int rotateCount;
    private final boolean outline;
    private final DEFAULT_FONT_DATA sansSerif;
    private final DEFAULT_FONT_DATA serif;
    private final DEFAULT_FONT_DATA monospaced;
    private final DEFAULT_FONT_DATA dialog;
    private final DEFAULT_FONT_DATA dialogInput;
    private final Set<Character> characters;
    private final FilePaths customFonts;
    private final FontCacheType fontCacheType;
    private final File cacheDirectory;
    private final Logger logger;

    @Override
    protected FontListData compute() {
        // The hash covers every input that changes the rendered glyphs, so changing any of them
        // gives a new cache name. The cache type, directory and logger are left out.
        String hash = Integer.toHexString(Objects.hash(fontSize, width, rotateCount, outline, sansSerif, serif,
                monospaced, dialog, dialogInput, characters, customFonts));
        String fileName = fontCacheType.getCacheFileName(hash);
        // A null file name turns caching off: nothing is read or written, and the bare hash names
        // the result.
        File file = fileName == null ? null : new File(cacheDirectory, fileName);
        if (file != null && file.exists()) {
            try {
                FontListData cached = fontCacheType.loadFontFromCache(fileName, file);
                // An empty cached result counts as a miss and is rendered again.
                if (cached != null && !cached.getRenderedFonts().isEmpty()) {
                    return cached;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to load cached font '" + file.toPath() + "'. Rendering again...", e);
            }
        }

        List<RenderedFont> renderedFonts = new ArrayList<>();
        for (Font font : loadFonts()) {
            renderedFonts.add(renderFont(font));
        }
        // Fonts that cannot display every character were skipped, so this fails when no enabled
        // font is left.
        if (renderedFonts.isEmpty()) {
            throw new IllegalStateException("No font can display all characters of " + characters);
        }
        FontListData fontListData = new FontListData(fileName == null ? hash : fileName, renderedFonts);
        if (file != null) {
            try {
                // A failed directory creation surfaces in the save call. It is only logged, and
                // the rendered result is still returned.
                cacheDirectory.mkdirs();
                fontCacheType.saveFontToCache(fontListData, file);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to cache font '" + file.toPath() + "'", e);
            }
        }
        return fontListData;
    }

    private List<Font> loadFonts() {
        List<Font> fonts = new ArrayList<>();
        addLogicalFont(fonts, Font.SANS_SERIF, sansSerif);
        addLogicalFont(fonts, Font.SERIF, serif);
        addLogicalFont(fonts, Font.MONOSPACED, monospaced);
        addLogicalFont(fonts, Font.DIALOG, dialog);
        addLogicalFont(fonts, Font.DIALOG_INPUT, dialogInput);
        if (customFonts != null) {
            for (File fontFile : customFonts.calculateExistsFiles(logger, "fonts")) {
                try {
                    // Font.createFont gives a size-1 font, so it is derived to fontSize to match
                    // the logical fonts.
                    addFont(fonts, Font.createFont(Font.TRUETYPE_FONT, fontFile).deriveFont((float) fontSize), fontFile.getName());
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to load font '" + fontFile.toPath() + "'", e);
                }
            }
        }
        return fonts;
    }

    private void addLogicalFont(List<Font> fonts, String name, DEFAULT_FONT_DATA data) {
        if (data != null && data.ENABLED) {
            // With both flags set the style is BOLD | ITALIC.
            int style = (data.ITALIC ? Font.ITALIC : Font.PLAIN) | (data.BOLD ? Font.BOLD : Font.PLAIN);
            addFont(fonts, new Font(name, style, fontSize), name);
        }
    }

    private void addFont(List<Font> fonts, Font font, String name) {
        StringBuilder text = new StringBuilder();
        for (char c : characters) {
            text.append(c);
        }
        // canDisplayUpTo returns -1 only when every character displays, so one missing glyph drops
        // the whole font.
        if (font.canDisplayUpTo(text.toString()) != -1) {
            logger.log(Level.WARNING, "Font '" + name + "' cannot display all characters. Skipping it.");
            return;
        }
        fonts.add(font);
    }

    private RenderedFont renderFont(Font font) {
        Int2ObjectMap<RenderedGlyphListData> charToGlyphs = new Int2ObjectOpenHashMap<>();
        // A negative rotateCount counts as 0, which gives one variant at 0 degrees.
        int variants = Math.max(0, rotateCount) + 1;
        for (char c : characters) {
            List<RenderedGlyph> glyphs = new ArrayList<>();
            for (int i = 0; i < variants; i++) {
                // Integer division: with rotateCount 4 the angles are -25, -13, 0, 12 and 25. With
                // rotateCount 1 they are -25 and 25.
                int degrees = variants == 1 ? 0 : -MAX_ROTATION_DEGREES + 2 * MAX_ROTATION_DEGREES * i / (variants - 1);
                glyphs.add(renderGlyph(font, c, degrees));
            }
            charToGlyphs.put(c, new RenderedGlyphListData(c, glyphs));
        }
        return new RenderedFont(charToGlyphs);
    }

    private RenderedGlyph renderGlyph(Font font, char c, int degrees) {
        GlyphVector vector = font.createGlyphVector(FONT_RENDER_CONTEXT, String.valueOf(c));
        Shape shape = vector.getOutline();
        Rectangle2D bounds = shape.getBounds2D();
        // Rotating about the glyph's own centre keeps it in place, and the bounds are taken again
        // afterwards.
        shape = AffineTransform.getRotateInstance(Math.toRadians(degrees), bounds.getCenterX(), bounds.getCenterY())
                .createTransformedShape(shape);
        if (outline) {
            // The stroke is fontSize / 20 wide and at least 1, e.g. 2.5 at fontSize 50. The
            // stroked band replaces the filled shape.
            shape = new BasicStroke(Math.max(1f, fontSize / 20f)).createStrokedShape(shape);
        }
        bounds = shape.getBounds2D();
        if (bounds.isEmpty()) {
            // A blank character, such as a space, keeps its advance as width.
            int w = Math.max(1, Math.min(width, (int) Math.ceil(vector.getGlyphMetrics(0).getAdvance())));
            return new RenderedGlyph(c, new BitSet(w), w, 1);
        }
        // The width is capped at width, so the right part of a wider glyph is cut off. The height
        // has no cap.
        int w = Math.max(1, Math.min(width, (int) Math.ceil(bounds.getWidth())));
        int h = Math.max(1, (int) Math.ceil(bounds.getHeight()));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // Moves the shape's top-left corner to (0, 0), so pixel (x, y) maps to bit y * w + x.
        graphics.translate(-bounds.getX(), -bounds.getY());
        graphics.fill(shape);
        graphics.dispose();
        BitSet data = new BitSet(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Any pixel with non-zero alpha counts as set.
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    data.set(y * w + x);
                }
            }
        }
        return new RenderedGlyph(c, data, w, h);
    }
}
