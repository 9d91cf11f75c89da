/*
 * Maps each selectable anti-bot mode to a lowercase, hyphenated configuration name and to a
 * factory that builds the matching check. Each constant overrides createFactory with a constructor
 * reference. A caller first resolves a name with findModeTypeByName, then calls createFactory on
 * the result to get a CheckingFactory that produces check instances. Combined modes such as fall
 * plus hand captcha map to a single check class rather than chaining two factories.
 */
package net.caltano.nullcordx.antibot;

import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedPuzzleCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.CheckingFactory;
import net.caltano.nullcordx.antibot.virtual.checks.EmptyCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndAnimatedHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FramedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FramedPuzzleCheck;
import net.caltano.nullcordx.antibot.virtual.checks.HandCaptchaCheck;

public enum ModeType {
    EMPTY("empty") {
        @Override
        public CheckingFactory createFactory() {
            return EmptyCheck::new;
        }
    },
    FALL("fall") {
        @Override
        public CheckingFactory createFactory() {
            return FallCheck::new;
        }
    },
    HAND_CAPTCHA("hand-captcha") {
        @Override
        public CheckingFactory createFactory() {
            return HandCaptchaCheck::new;
        }
    },
    FALL_AND_HAND_CAPTCHA("fall-and-hand-captcha") {
        @Override
        public CheckingFactory createFactory() {
            return FallAndHandCaptchaCheck::new;
        }
    },
    ANIMATED_HAND_CAPTCHA("animated-hand-captcha") {
        @Override
        public CheckingFactory createFactory() {
            return AnimatedHandCaptchaCheck::new;
        }
    },
    FALL_AND_ANIMATED_HAND_CAPTCHA("fall-and-animated-hand-captcha") {
        @Override
        public CheckingFactory createFactory() {
            return FallAndAnimatedHandCaptchaCheck::new;
        }
    },
    FRAMED_CAPTCHA("framed-captcha") {
        @Override
        public CheckingFactory createFactory() {
            return FramedCaptchaCheck::new;
        }
    },
    ANIMATED_FRAMED_CAPTHA("animated-framed-captcha") {
        @Override
        public CheckingFactory createFactory() {
            return AnimatedFramedCaptchaCheck::new;
        }
    },
    FRAMED_PUZZLE("framed-puzzle") {
        @Override
        public CheckingFactory createFactory() {
            return FramedPuzzleCheck::new;
        }
    },
    ANIMATED_FRAMED_PUZZLE("animated-framed-puzzle") {
        @Override
        public CheckingFactory createFactory() {
            return AnimatedFramedPuzzleCheck::new;
        }
    };

    /**
     * Every override returns a constructor reference, so the single method of CheckingFactory must
     * match the constructor parameters of each check class listed above. A new mode needs its own
     * constant with its own override.
     */
    public abstract CheckingFactory createFactory();

    /**
     * Scans values() in declaration order and compares case-insensitively, so "Fall" and "FALL"
     * both resolve to FALL. Unknown names give null, and so does a null argument, because
     * equalsIgnoreCase(null) is false; callers must handle that null.
     */
    public static ModeType findModeTypeByName(String name) {
        for (ModeType type : ModeType.values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The configuration key for this mode. If two constants shared a key, lookup would always
     * return the one declared first.
     */
    private final String name;

    ModeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
