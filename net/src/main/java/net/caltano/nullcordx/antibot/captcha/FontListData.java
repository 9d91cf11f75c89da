/*
 * Pairs a font file name with its rendered fonts; Lombok's @Data generates accessors, equality,
 * toString and the constructor.
 */
package net.caltano.nullcordx.antibot.captcha;

import java.util.List;

import lombok.Data;

@Data
public final class FontListData {

    private final String fileName;
    private final List<RenderedFont> renderedFonts;

    public int getLoadedFontsCount() {
        return renderedFonts.size();
    }
}
