package net.caltano.nullcordx.antibot.captcha.painter;

/**
 * Default map canvas size and the scale of a captcha render size relative to it
 */
public class CraftMapCanvas {

    public static final int WIDTH = 128;
    public static final int HEIGHT = 128;

    /**
     * Integer division: a 256 wide render gives 2, while anything under 128 gives 0.
     */
    public static int calculateSizeModification(int size) {
        return size / WIDTH;
    }
}
