package net.caltano.nullcordx.antibot.captcha;

import java.awt.image.BufferedImage;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A pojo that holds the frames of a captcha gif.
 */
@Data
@AllArgsConstructor
public final class BufferedGif {
    /**
     * Captcha frames in display order; an empty list means no frames were produced.
     */
    private final List<BufferedImage> frames;

    public boolean isEmpty() {
        return this.frames.isEmpty();
    }
}
