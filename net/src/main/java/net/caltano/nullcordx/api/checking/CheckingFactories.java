package net.caltano.nullcordx.api.checking;

/**
 * Holds separate factory lists for Java and Bedrock users, each in normal, attack and custom
 * variants.
 */
public interface CheckingFactories {

    /**
     * Get normal checking factory list for java users
     *
     * @return Normal checking factory list for java user
     */
    CheckingListFactory getNormalCheckingFactoryForJava();

    /**
     * Get attack checking factory list for java users
     *
     * @return Attack checking factory list for java user
     */
    CheckingListFactory getAttackCheckingFactoryForJava();

    /**
     * Get custom checking factory list for java user if enabled.
     * Else returns same as {@link #getNormalCheckingFactoryForJava()}
     *
     * @return Custom checking factory if enabled else normal checking factory for java
     */
    CheckingListFactory getCustomCheckingFactoryForJava();

    /**
     * Get normal checking factory list for bedrock users
     *
     * @return Normal checking factory list for bedrock user
     */
    CheckingListFactory getNormalCheckingFactoryForBedrock();

    /**
     * Get attack checking factory list for bedrock users
     *
     * @return Attack checking factory list for bedrock user
     */
    CheckingListFactory getAttackCheckingFactoryForBedrock();

    /**
     * Get custom checking factory list for bedrock user if enabled.
     * Else returns same as {@link #getNormalCheckingFactoryForBedrock()}
     *
     * @return Custom checking factory if enabled else normal checking factory for bedrock user
     */
    CheckingListFactory getCustomCheckingFactoryForBedrock();

    /**
     * Set checking factory as new normal checking factory
     *
     * @param checkingFactory checking factory to set
     */
    void setNormalCheckingFactoryForJava(CheckingListFactory checkingFactory);

    /**
     * Set checking factory as new attack checking factory
     *
     * @param checkingFactory checking factory to set
     */
    void setAttackCheckingFactoryForJava(CheckingListFactory checkingFactory);

    /**
     * Set checking factory as new custom checking factory
     *
     * @param checkingFactory checking factory to set
     */
    void setCustomCheckingFactoryForJava(CheckingListFactory checkingFactory);

    /**
     * Set checking factory as new normal checking factory
     *
     * @param checkingFactory checking factory to set
     */
    void setNormalCheckingFactoryForBedrock(CheckingListFactory checkingFactory);

    /**
     * Set checking factory as new attack checking factory
     *
     * @param checkingFactory checking factory to set
     */
    void setAttackCheckingFactoryForBedrock(CheckingListFactory checkingFactory);

    /**
     * Set checking factory as new custom checking factory
     *
     * @param checkingFactory checking factory to set
     */
    void setCustomCheckingFactoryForBedrock(CheckingListFactory checkingFactory);

    /**
     * Get the current used checking factory replaced by anti-bot
     *
     * @param isBedrockUser is user is bedrock user, changes the verification method
     * @return checking factory
     */
    CheckingListFactory getCurrentCheckingFactory(boolean isBedrockUser);

    /**
     * Get the current used checking factory replaced by anti-bot
     *
     * @return checking factory
     */
    CheckingListFactory getCurrentCheckingFactoryForJava();

    /**
     * Get the current used checking factory replaced by anti-bot
     *
     * @return checking factory
     */
    CheckingListFactory getCurrentCheckingFactoryForBedrock();

    /**
     * This method returns checking factory list by it's specified name. By default name is case-sensitive
     *
     * @param name            the name
     * @param isBedrockPlayer is bedrock
     * @return null if customs verifications are disabled
     */
    CheckingListFactory getCustomCheckingFactoryListByName(String name, boolean isBedrockPlayer);

    /**
     * Replaces the custom list for one platform, chosen by the Bedrock flag.
     */
    void setCustomCheckingFactoryListByType(CheckingListFactory checkingListFactory, boolean isBedrockPlayer);

    /**
     * Custom list for the platform chosen by the Bedrock flag.
     */
    CheckingListFactory getCustomCheckingFactoryListByType(boolean isBedrockPlayer);

    /**
     * Each isNeedGenerate method tells whether the captcha assets of that kind must be built, so
     * unused kinds can be skipped.
     */
    boolean isNeedGenerateCaptcha();

    boolean isNeedGenerateHandCaptcha();

    boolean isNeedGenerateAnimatedHandCaptcha();

    boolean isNeedGenerateFramedCaptcha();

    boolean isNeedGenerateAnimatedFramedCaptcha();

    boolean isNeedGenerateFramedPuzzle();

    boolean isNeedGenerateAnimatedFramedPuzzle();

    boolean isNeedGeneratePickCaptcha();

    /**
     * The isUsed methods report whether a kind of checking is part of the configured lists.
     */
    boolean isCaptchaAnimationUsed();

    boolean isFramedCaptchaUsed();

    boolean isCountryCheckUsed();

    boolean isASNCheckUsed();

    boolean isProxyCheckUsed();

    boolean isAttributesCheckUsed();

    /**
     * Varargs, so several checking classes can be tested in one call.
     */
    boolean isSpecifiedCheckUsed(Class<? extends AbstractChecking>... checkType);

    /**
     * Row and column limits bound the size of the item frame grid used for framed captchas;
     * minimums should not exceed maximums.
     */
    int getMinFrameRow();

    int getMinFrameColumn();

    int getMaxFrameRow();

    int getMaxFrameColumn();

    /**
     * Upper bound on the number of frames in an animated captcha.
     */
    int getMaxAnimationFrames();

    /**
     * These ids are those the checkings expect back from the client, so the values sent and the
     * values compared must come from here.
     */
    int getClientId();

    int getKeepAliveId();

    int getWaitingTeleportId();

    int getPingTransactionId();

}
