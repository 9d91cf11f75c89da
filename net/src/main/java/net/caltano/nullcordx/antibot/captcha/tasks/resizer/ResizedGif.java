package net.caltano.nullcordx.antibot.captcha.tasks.resizer;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.cache.PerRaCStorage;

/**
 * One source gif with its frames resized to every grid size. Equal when the source checksums are
 * equal.
 */
@Data
public class ResizedGif {

    private final String checksum;
    /**
     * Leaving storage out of equals and hashCode makes two instances with the same checksum equal,
     * whatever frames they hold.
     */
    @EqualsAndHashCode.Exclude
    private final PerRaCStorage<BufferedGif> storage;

}
