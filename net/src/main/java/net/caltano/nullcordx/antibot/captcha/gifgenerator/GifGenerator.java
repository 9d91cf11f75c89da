/*
 * Defines the contract for turning a rendered captcha image, a colour and a random source into an
 * animated frame sequence.
 */
package net.caltano.nullcordx.antibot.captcha.gifgenerator;

import java.awt.image.BufferedImage;
import java.util.Random;

import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderSession;

public interface GifGenerator {

    BufferedGif generate(BufferedImage sourceImage, int color, Random random, RenderSession renderSession);

}
