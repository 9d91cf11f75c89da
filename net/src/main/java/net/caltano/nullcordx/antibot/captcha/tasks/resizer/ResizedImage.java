package net.caltano.nullcordx.antibot.captcha.tasks.resizer;

import java.awt.image.BufferedImage;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.caltano.nullcordx.cache.PerRaCStorage;

/**
 * One source image resized to every grid size. Equal when the source checksums are equal.
 */
@Data
public class ResizedImage {

    private final String checksum;
    /**
     * Leaving storage out of equals and hashCode makes two instances with the same checksum equal,
     * whatever images they hold.
     */
    @EqualsAndHashCode.Exclude
    private final PerRaCStorage<BufferedImage> storage;

}
