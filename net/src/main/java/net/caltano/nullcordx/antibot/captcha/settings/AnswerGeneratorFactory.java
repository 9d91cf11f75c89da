/*
 * Builds a captcha answer generator; the shown implementations return null when building fails.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;

public interface AnswerGeneratorFactory {
    AbstractCaptchaAnswerGenerator create();
}
