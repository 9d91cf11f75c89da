/*
 * Read-only contract exposing an enable flag and three integer animation parameters.
 */
package net.caltano.nullcordx.config.captcha;

public interface ImageOffset {

  boolean isENABLED();

  int getANIMATION_X_MULTIPLICATION();

  int getANIMATION_Y_MULTIPLICATION();

  int getANIMATION_ITERATION_CHANGE();
}
