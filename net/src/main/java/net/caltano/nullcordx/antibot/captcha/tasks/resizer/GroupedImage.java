package net.caltano.nullcordx.antibot.captcha.tasks.resizer;

import java.util.Set;

import lombok.Data;

/**
 * The resized images of one pick captcha group; the name is the group directory's name.
 */
@Data
public class GroupedImage {

    private final String name;
    /**
     * Files with equal content collapse into one entry, since ResizedImage compares checksums
     * only.
     */
    private final Set<ResizedImage> images;

}
