/*
 * Supplies the expected answer text for a captcha; usable as a lambda.
 */
package net.caltano.nullcordx.api.cache;

@FunctionalInterface
public interface CaptchaAnswerGenerator {

    String getAnswer();

}
