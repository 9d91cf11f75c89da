/*
 * Interface with one method that builds a BufferedGif from an image, an int color and a
 * caller-supplied Random.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

import java.awt.image.BufferedImage;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.BufferedGif;

public interface GifGenerator {

    BufferedGif generate(BufferedImage image, int color, Random rnd);
}
