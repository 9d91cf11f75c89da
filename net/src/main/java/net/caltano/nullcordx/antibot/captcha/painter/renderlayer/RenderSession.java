/*
 * Holds per-render state: the answer generator, plus images stored under integer ids through
 * ImageUtils.copyImage. Storing an id again replaces the earlier image.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.image.BufferedImage;

import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.utils.ImageUtils;

public class RenderSession {
    //answer generator for this session
    private AbstractCaptchaAnswerGenerator answer = null;
    private final Int2ObjectMap<BufferedImage> imageById = new Int2ObjectOpenHashMap<>(); //image copy for captcha solution

    public void copyImage(int id, BufferedImage captchaBufferedImage) {
        imageById.put(id, ImageUtils.copyImage(captchaBufferedImage));
    }

    public BufferedImage getImageById(int id) {
        // An unknown id yields the map's default return value, which is null for a fresh fastutil
        // map.
        return imageById.get(id);
    }

    public Int2ObjectMap<BufferedImage> getAllImages() {
        // Returns a new map, so callers can change it without touching this session; the image
        // objects themselves are shared.
        return new Int2ObjectOpenHashMap<>(imageById);
    }

    /**
     * Adds the other session's images, and on a shared id the other session's image wins. The
     * answer is not merged.
     */
    public void merge(RenderSession renderSession) {
        for (Int2ObjectMap.Entry<BufferedImage> entry : renderSession.getAllImages().int2ObjectEntrySet()) {
            imageById.put(entry.getIntKey(), entry.getValue());
        }
    }

    public AbstractCaptchaAnswerGenerator getAnswer() {
        return answer;
    }

    public void setAnswer(AbstractCaptchaAnswerGenerator answer) {
        this.answer = answer;
    }
}
