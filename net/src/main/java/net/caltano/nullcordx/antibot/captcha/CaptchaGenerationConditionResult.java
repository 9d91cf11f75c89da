/*
 * Immutable verdict from a captcha generation pre-condition: whether generation may go ahead, plus
 * an optional reason that is null when built with the one-argument constructor.
 */
package net.caltano.nullcordx.antibot.captcha;

public class CaptchaGenerationConditionResult {

    private final boolean allow;
    private final String reason;

    public CaptchaGenerationConditionResult(boolean allow, String reason) {
        this.allow = allow;
        this.reason = reason;
    }

    public CaptchaGenerationConditionResult(boolean allow) {
        this(allow, null);
    }

    public boolean isAllow() {
        return allow;
    }

    public String getReason() {
        return reason;
    }
}
