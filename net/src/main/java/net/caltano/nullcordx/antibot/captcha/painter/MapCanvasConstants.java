/*
 * Holds the fixed 128x128 canvas size; calculateSizeModification returns how many whole canvas
 * widths fit in a size, so 300 gives 2.
 */
package net.caltano.nullcordx.antibot.captcha.painter;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MapCanvasConstants {

    public static final int WIDTH = 128;
    public static final int HEIGHT = 128;

    public static int calculateSizeModification(int size) {
        return size / WIDTH;
    }

}
