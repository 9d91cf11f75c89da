/*
 * Callback for checks that react to a client animation, given the hand used.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

public interface AnimatedCaptchaCheck {

    void handleAnimation(final boolean isRightHand);

}
