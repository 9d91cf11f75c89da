/*
 * Selects one storage format for all captcha kinds at once. Each constant returns the same-named
 * constant from all seven per-kind file-cache enums: BINZ yields every kind's BINZ format, BIN
 * every BIN format, and NONE every no-op format. Callers keep a single choice and ask it for the
 * cache that matches the captcha kind they are saving or loading, so no kind can end up in a
 * different format from the rest.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache;

public enum CombinedCaptchaFileCacheType {

    /**
     * Compressed files for every captcha kind.
     */
    BINZ {
        @Override
        public HandCaptchaFileCache getHandCaptchaFileCache() {
            return HandCaptchaFileCache.BINZ;
        }

        @Override
        public AnimatedHandCaptchaFileCache getAnimatedHandCaptchaFileCache() {
            return AnimatedHandCaptchaFileCache.BINZ;
        }

        @Override
        public FramedCaptchaFileCache getFramedCaptchaFileCache() {
            return FramedCaptchaFileCache.BINZ;
        }

        @Override
        public AnimatedFramedCaptchaFileCache getAnimatedFramedCaptchaFileCache() {
            return AnimatedFramedCaptchaFileCache.BINZ;
        }

        @Override
        public FramedPuzzleFileCache getFramedPuzzleFileCache() {
            return FramedPuzzleFileCache.BINZ;
        }

        @Override
        public AnimatedFramedPuzzleFileCache getAnimatedFramedPuzzleFileCache() {
            return AnimatedFramedPuzzleFileCache.BINZ;
        }

        @Override
        public PickCaptchaFileCache getPickCaptchaFileCache() {
            return PickCaptchaFileCache.BINZ;
        }
    },
    /**
     * Uncompressed files for every captcha kind.
     */
    BIN {
        @Override
        public HandCaptchaFileCache getHandCaptchaFileCache() {
            return HandCaptchaFileCache.BIN;
        }

        @Override
        public AnimatedHandCaptchaFileCache getAnimatedHandCaptchaFileCache() {
            return AnimatedHandCaptchaFileCache.BIN;
        }

        @Override
        public FramedCaptchaFileCache getFramedCaptchaFileCache() {
            return FramedCaptchaFileCache.BIN;
        }

        @Override
        public AnimatedFramedCaptchaFileCache getAnimatedFramedCaptchaFileCache() {
            return AnimatedFramedCaptchaFileCache.BIN;
        }

        @Override
        public FramedPuzzleFileCache getFramedPuzzleFileCache() {
            return FramedPuzzleFileCache.BIN;
        }

        @Override
        public AnimatedFramedPuzzleFileCache getAnimatedFramedPuzzleFileCache() {
            return AnimatedFramedPuzzleFileCache.BIN;
        }

        @Override
        public PickCaptchaFileCache getPickCaptchaFileCache() {
            return PickCaptchaFileCache.BIN;
        }
    },


    /**
     * No file caching for any captcha kind; every getter returns the per-kind NONE whose save and
     * load do nothing.
     */
    NONE {
        @Override
        public HandCaptchaFileCache getHandCaptchaFileCache() {
            return HandCaptchaFileCache.NONE;
        }

        @Override
        public AnimatedHandCaptchaFileCache getAnimatedHandCaptchaFileCache() {
            return AnimatedHandCaptchaFileCache.NONE;
        }

        @Override
        public FramedCaptchaFileCache getFramedCaptchaFileCache() {
            return FramedCaptchaFileCache.NONE;
        }

        @Override
        public AnimatedFramedCaptchaFileCache getAnimatedFramedCaptchaFileCache() {
            return AnimatedFramedCaptchaFileCache.NONE;
        }

        @Override
        public FramedPuzzleFileCache getFramedPuzzleFileCache() {
            return FramedPuzzleFileCache.NONE;
        }

        @Override
        public AnimatedFramedPuzzleFileCache getAnimatedFramedPuzzleFileCache() {
            return AnimatedFramedPuzzleFileCache.NONE;
        }

        @Override
        public PickCaptchaFileCache getPickCaptchaFileCache() {
            return PickCaptchaFileCache.NONE;
        }
    };

    /**
     * The getters are abstract, so the compiler rejects a constant that omits any mapping. Adding
     * a captcha kind means adding a getter here and an override in all three constants, returning
     * the same-named constant each time.
     */
    public abstract HandCaptchaFileCache getHandCaptchaFileCache();

    public abstract AnimatedHandCaptchaFileCache getAnimatedHandCaptchaFileCache();

    public abstract FramedCaptchaFileCache getFramedCaptchaFileCache();

    public abstract AnimatedFramedCaptchaFileCache getAnimatedFramedCaptchaFileCache();

    public abstract FramedPuzzleFileCache getFramedPuzzleFileCache();

    public abstract AnimatedFramedPuzzleFileCache getAnimatedFramedPuzzleFileCache();

    public abstract PickCaptchaFileCache getPickCaptchaFileCache();
}
