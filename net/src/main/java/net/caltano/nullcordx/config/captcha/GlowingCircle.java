/*
 * Read-only accessors for a glowing circle effect: enabled flag, main circle, small-circle count,
 * rotation and shadow layers.
 */
package net.caltano.nullcordx.config.captcha;

import java.util.List;

public interface GlowingCircle {

    boolean isENABLED();

    boolean isMAIN_CIRCLE();

    int getSMALL_CIRCLES_COUNT();

    int getRANDOM_ROTATION_DEGREES();

    List<String> getSHADOW_RENDER_LAYERS();
}
