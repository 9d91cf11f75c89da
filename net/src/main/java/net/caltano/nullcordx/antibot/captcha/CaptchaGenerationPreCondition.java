package net.caltano.nullcordx.antibot.captcha;

/**
 * An interface that represents a pre-condition for the captcha generation.
 */
@FunctionalInterface
public interface CaptchaGenerationPreCondition {

    /**
     * Decides whether captcha generation may start at this moment.
     */
    CaptchaGenerationConditionResult checkCondition();

}
