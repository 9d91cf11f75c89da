/*
 * Builds and holds the anti-bot check chains applied to connecting Java and Bedrock clients, and
 * answers which individual checks are in use. onLoad draws random protocol ids and asks
 * AntiBotChecksCreator for a name-keyed map of check templates. It then wires success and failure
 * condition events from the override settings into those templates, and assembles normal,
 * on-attack and named custom list factories per platform from the mode settings. The getCurrent
 * methods pick one of those lists on each call from the NullCordXImpl protection and attack state.
 * The check-usage queries and the frame and animation bounds scan the templates map, so before the
 * first onLoad they see an empty map and report false or the fallback value 1.
 */
package net.caltano.nullcordx.antibot;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

import net.caltano.nullcordx.LanguageManagerImpl;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.virtual.checks.ASNCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedPuzzleCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AttributesCheck;
import net.caltano.nullcordx.antibot.virtual.checks.CountryCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndAnimatedHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndProxyCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FramedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FramedPuzzleCheck;
import net.caltano.nullcordx.antibot.virtual.checks.HandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.PickCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.ProxyCheck;
import net.caltano.nullcordx.api.checking.AbstractChecking;
import net.caltano.nullcordx.api.checking.CheckingFactories;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingListFactory;
import net.caltano.nullcordx.api.checking.ConditionData;
import net.caltano.nullcordx.api.checking.ConditionEvent;
import net.caltano.nullcordx.api.checking.ConditionType;
import net.caltano.nullcordx.api.utils.FastRandom;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

/**
 * A single injector-managed instance, so every caller shares the lists, templates and ids stored
 * in these fields.
 */
@Singleton
public class CheckingFactoriesImpl extends ManagerComponent implements CheckingFactories {
    private final NullCordXLogger logger;
    private final NullCordXImpl nullCordX;
    private final LanguageManagerImpl languageManager;
    private final AntiBotChecksCreator antiBotChecksCreator;
    /**
     * Replaced as a whole at the end of onLoad or through its setter. Only entries whose factory
     * reports isLazyLoaded count in isSpecifiedCheckUsed.
     */
    private Map<String, CheckingFactory> checkingFactoryTemplates = new HashMap<>();
    /**
     * The list fields start as dummy list factories so the getters have a non-null list before
     * onLoad assigns real ones.
     */
    private CheckingListFactory normalCheckingFactoryForJava = AntiBotChecksCreator.createDummyCheckingListFactory();
    private CheckingListFactory attackCheckingFactoryForJava = AntiBotChecksCreator.createDummyCheckingListFactory();
    /**
     * The active custom list, returned while custom protection is on. onLoad resets it to a dummy
     * only when the platform is disabled; otherwise it changes only through
     * setCustomCheckingFactoryListByType or its setter.
     */
    private CheckingListFactory customCheckingFactoryForJava = AntiBotChecksCreator.createDummyCheckingListFactory();
    /**
     * Named custom lists keyed by the lowercased names from the CUSTOM mode settings.
     */
    private Map<String, CheckingListFactory> customCheckingFactoriesForJava = new HashMap<>();
    private CheckingListFactory normalCheckingFactoryForBedrock = AntiBotChecksCreator.createDummyCheckingListFactory();
    private CheckingListFactory attackCheckingFactoryForBedrock = AntiBotChecksCreator.createDummyCheckingListFactory();
    private CheckingListFactory customCheckingFactoryForBedrock = AntiBotChecksCreator.createDummyCheckingListFactory();
    private Map<String, CheckingListFactory> customCheckingFactoriesForBedrock = new HashMap<>();
    /**
     * The four ids stay 0 until onLoad draws them, and they are redrawn on every onLoad.
     */
    private int clientId;
    private int keepAliveId;
    private int waitingTeleportId;
    private int pingTransactionId;

    @Inject
    public CheckingFactoriesImpl(NullCordXLogger logger, NullCordXImpl nullCordX, LanguageManagerImpl languageManager, AntiBotChecksCreator antiBotChecksCreator) {
        super(logger, nullCordX, "CheckingFactories");
        this.logger = logger;
        this.nullCordX = nullCordX;
        this.languageManager = languageManager;
        this.antiBotChecksCreator = antiBotChecksCreator;
    }

    @Override
    public void onLoad(ForkJoinPool executor) {
        Random random = FastRandom.getFastRandom();
        // nextInt(2147483547) yields 0..2147483546, so the id falls in 50..2147483596, which is
        // below Integer.MAX_VALUE (2147483647) and cannot overflow.
        clientId = random.nextInt(2147483547) + 50;
        // Each of these three ids falls in 0..9998.
        keepAliveId = random.nextInt(9999);
        waitingTeleportId = random.nextInt(9999);
        pingTransactionId = random.nextInt(9999);
        antiBotChecksCreator.load();
        // Templates go into a local map and are published to the field only at the end, so queries
        // made during the load still scan the previous map.
        Map<String, CheckingFactory> checkingFactoryTemplates = antiBotChecksCreator.createCheckingFactoryTemplates(executor, this);
        // A bad entry is logged as SEVERE and skipped, which leaves that template's condition data
        // as the creator built it. The remaining entries are still processed.
        for (Map.Entry<String, AntibotSettings.ANTIBOT.CONDITION_CHECK> entry : AntibotSettings.IMP.ANTIBOT.CONDITION_CHECKS_OVERRIDE.entrySet()) {
            String name = entry.getKey();
            CheckingFactory checkingFactory = checkingFactoryTemplates.get(name);
            if (checkingFactory == null) {
                logger.log(Level.SEVERE, "Failed to find mode template '" + name + "' for condition check.");
                continue;
            }
            AntibotSettings.ANTIBOT.CONDITION_CHECK conditionCheck = entry.getValue();
            String successName = conditionCheck.IF_SUCCESS;
            // The success and failure targets are each either a ConditionType constant or the name
            // of another template; see parseConditionEvent.
            ConditionEvent onSuccessEvent = parseConditionEvent(successName, checkingFactoryTemplates);
            if (onSuccessEvent == null) {
                logger.log(Level.SEVERE, "Failed to parse success condition for mode template '" + name + "'. Unknown '" + successName + "' type.");
                continue;
            }
            String failedName = conditionCheck.IF_FAILED;
            ConditionEvent onFailedEvent = parseConditionEvent(failedName, checkingFactoryTemplates);
            if (onFailedEvent == null) {
                logger.log(Level.SEVERE, "Failed to parse failed condition for mode template '" + name + "'. Unknown '" + failedName + "' type.");
                continue;
            }
            // Reached only when the template exists and both events parsed.
            checkingFactory.setConditionData(new ConditionData(onSuccessEvent, onFailedEvent, conditionCheck.CHECK_PING_ON_COMPLETE, conditionCheck.RESET_PING_ON_COMPLETE));
        }
        // When a platform is disabled, its normal, attack and custom lists are set to dummy factories
        // and its named custom map is empty.
        if (AntibotSettings.IMP.ANTIBOT.MODES.JAVA.ENABLED) {
            // The label string is passed to the creator along with the configured mode list.
            normalCheckingFactoryForJava = antiBotChecksCreator.createCheckingFactoryByModes(AntibotSettings.IMP.ANTIBOT.MODES.JAVA.NORMAL, checkingFactoryTemplates, "default normal");
            attackCheckingFactoryForJava = antiBotChecksCreator.createCheckingFactoryByModes(AntibotSettings.IMP.ANTIBOT.MODES.JAVA.ON_ATTACK, checkingFactoryTemplates, "default on attack");
            // The enabled branch leaves customCheckingFactoryForJava as it was, whether that is
            // the initial dummy or a list set earlier.
            customCheckingFactoriesForJava = createCustomCheckingFactories(AntibotSettings.IMP.ANTIBOT.MODES.JAVA.CUSTOM, checkingFactoryTemplates);
        } else {
            normalCheckingFactoryForJava = AntiBotChecksCreator.createDummyCheckingListFactory();
            attackCheckingFactoryForJava = AntiBotChecksCreator.createDummyCheckingListFactory();
            customCheckingFactoryForJava = AntiBotChecksCreator.createDummyCheckingListFactory();
            customCheckingFactoriesForJava = new HashMap<>();
        }
        if (AntibotSettings.IMP.ANTIBOT.MODES.BEDROCK.ENABLED) {
            normalCheckingFactoryForBedrock = antiBotChecksCreator.createCheckingFactoryByModes(AntibotSettings.IMP.ANTIBOT.MODES.BEDROCK.NORMAL, checkingFactoryTemplates, "bedrock normal");
            attackCheckingFactoryForBedrock = antiBotChecksCreator.createCheckingFactoryByModes(AntibotSettings.IMP.ANTIBOT.MODES.BEDROCK.ON_ATTACK, checkingFactoryTemplates, "bedrock on attack");
            customCheckingFactoriesForBedrock = createCustomCheckingFactories(AntibotSettings.IMP.ANTIBOT.MODES.BEDROCK.CUSTOM, checkingFactoryTemplates);
        } else {
            normalCheckingFactoryForBedrock = AntiBotChecksCreator.createDummyCheckingListFactory();
            attackCheckingFactoryForBedrock = AntiBotChecksCreator.createDummyCheckingListFactory();
            customCheckingFactoryForBedrock = AntiBotChecksCreator.createDummyCheckingListFactory();
            customCheckingFactoriesForBedrock = new HashMap<>();
        }
        // Publishing here makes the new templates visible to isSpecifiedCheckUsed, the frame
        // bounds and onUnload.
        this.checkingFactoryTemplates = checkingFactoryTemplates;
    }

    @Override
    protected void onUnload() {
        // Unloads every template in the currently published map. The list factories built from
        // them are not touched here.
        for (CheckingFactory checkingFactory : checkingFactoryTemplates.values()) {
            checkingFactory.unload();
        }
    }

    /**
     * Builds one list factory per configured custom mode and returns a new map, so the map held
     * before is left unchanged.
     */
    private Map<String, CheckingListFactory> createCustomCheckingFactories(Map<String, List<String>> data,
                                                                                 Map<String, CheckingFactory> checkingFactoryTemplates) {
        Map<String, CheckingListFactory> customCheckingFactories = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
            // Names are stored lowercased with Locale.ROOT, so "Strict" is stored as "strict". Two
            // keys that differ only in case collide, and the one iterated later overwrites the
            // earlier one.
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            CheckingListFactory checkingListFactory = antiBotChecksCreator.createCheckingFactoryByModes(entry.getValue(), checkingFactoryTemplates, name);
            customCheckingFactories.put(name, checkingListFactory);
        }
        return customCheckingFactories;
    }

    @Override
    public boolean isNeedGenerateCaptcha() {
        // Short-circuits at the first captcha kind that is in use. Each kind rescans the templates
        // map.
        return isNeedGenerateHandCaptcha() || isNeedGenerateAnimatedHandCaptcha() ||
                isNeedGenerateFramedCaptcha() || isNeedGenerateAnimatedFramedCaptcha() ||
                isNeedGenerateFramedPuzzle() || isNeedGenerateAnimatedFramedPuzzle() ||
                isNeedGeneratePickCaptcha();
    }

    @Override
    public boolean isNeedGenerateHandCaptcha() {
        // The fall variant is listed too, because it counts as needing hand captcha images.
        return isSpecifiedCheckUsed(HandCaptchaCheck.class, FallAndHandCaptchaCheck.class);
    }

    @Override
    public boolean isNeedGenerateAnimatedHandCaptcha() {
        return isSpecifiedCheckUsed(AnimatedHandCaptchaCheck.class, FallAndAnimatedHandCaptchaCheck.class);
    }

    @Override
    public boolean isNeedGenerateFramedCaptcha() {
        return isSpecifiedCheckUsed(FramedCaptchaCheck.class);
    }

    @Override
    public boolean isNeedGenerateAnimatedFramedCaptcha() {
        return isSpecifiedCheckUsed(AnimatedFramedCaptchaCheck.class);
    }

    @Override
    public boolean isNeedGenerateFramedPuzzle() {
        return isSpecifiedCheckUsed(FramedPuzzleCheck.class);
    }

    @Override
    public boolean isNeedGenerateAnimatedFramedPuzzle() {
        return isSpecifiedCheckUsed(AnimatedFramedPuzzleCheck.class);
    }

    @Override
    public boolean isNeedGeneratePickCaptcha() {
        return isSpecifiedCheckUsed(PickCaptchaCheck.class);
    }

    @Override
    public boolean isCaptchaAnimationUsed() {
        // True if any of the four animated check types is loaded, covering the hand, framed
        // captcha and framed puzzle families.
        return isSpecifiedCheckUsed(AnimatedHandCaptchaCheck.class, FallAndAnimatedHandCaptchaCheck.class,
                AnimatedFramedCaptchaCheck.class, AnimatedFramedPuzzleCheck.class);
    }

    @Override
    public boolean isFramedCaptchaUsed() {
        // Pick captcha is counted here as a framed type alongside the four framed captcha and
        // puzzle types.
        return isSpecifiedCheckUsed(FramedCaptchaCheck.class, AnimatedFramedCaptchaCheck.class, FramedPuzzleCheck.class,
                AnimatedFramedPuzzleCheck.class, PickCaptchaCheck.class);
    }

    @Override
    public boolean isCountryCheckUsed() {
        return isSpecifiedCheckUsed(CountryCheck.class);
    }

    @Override
    public boolean isASNCheckUsed() {
        return isSpecifiedCheckUsed(ASNCheck.class);
    }

    @Override
    public boolean isProxyCheckUsed() {
        return isSpecifiedCheckUsed(ProxyCheck.class, FallAndProxyCheck.class);
    }

    @Override
    public boolean isAttributesCheckUsed() {
        return isSpecifiedCheckUsed(AttributesCheck.class);
    }

    @Override
    @SafeVarargs
    public final boolean isSpecifiedCheckUsed(Class<? extends AbstractChecking>... types) {
        // Matches on exact class identity with ==, so a subclass of a listed type does not match.
        // The cost is templates times types on every call.
        for (CheckingFactory checkingFactory : checkingFactoryTemplates.values()) {
            // A template that exists but reports isLazyLoaded false is ignored, even if its type
            // matches.
            if (checkingFactory.isLazyLoaded()) {
                for (Class<? extends AbstractChecking> type : types) {
                    if (checkingFactory.getType() == type) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getMinFrameRow() {
        // Each framed type passes its configured minimum row only when it is in use, and null
        // otherwise. Example: framed captcha min row 2 and pick captcha min row 3 in use, others
        // unused, gives findMin(2, null, null, null, 3) = 2. With none in use the result is 1.
        return findMin(isNeedGenerateFramedCaptcha() ? FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.FRAME_SIZES.getMinRow() : null,
                isNeedGenerateAnimatedFramedCaptcha() ? AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.FRAME_SIZES.getMinRow() : null,
                isNeedGenerateFramedPuzzle() ? FramedPuzzleSettings.IMP.FRAMED_PUZZLE.FRAME_SIZES.getMinRow() : null,
                isNeedGenerateAnimatedFramedPuzzle() ? AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMinRow() : null,
                isNeedGeneratePickCaptcha() ? PickCaptchaSettings.IMP.PICK_CAPTCHA.FRAME_SIZES.getMinRow() : null);
    }

    @Override
    public int getMinFrameColumn() {
        // Same scheme as getMinFrameRow, applied to the minimum column of each framed type in use.
        return findMin(isNeedGenerateFramedCaptcha() ? FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.FRAME_SIZES.getMinColumn() : null,
                isNeedGenerateAnimatedFramedCaptcha() ? AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.FRAME_SIZES.getMinColumn() : null,
                isNeedGenerateFramedPuzzle() ? FramedPuzzleSettings.IMP.FRAMED_PUZZLE.FRAME_SIZES.getMinColumn() : null,
                isNeedGenerateAnimatedFramedPuzzle() ? AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMinColumn() : null,
                isNeedGeneratePickCaptcha() ? PickCaptchaSettings.IMP.PICK_CAPTCHA.FRAME_SIZES.getMinColumn() : null);
    }

    @Override
    public int getMaxFrameRow() {
        // Example: framed puzzle max row 4 and animated framed captcha max row 6 in use gives
        // findMax(null, 6, 4, null, null) = 6.
        return findMax(isNeedGenerateFramedCaptcha() ? FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.FRAME_SIZES.getMaxRow() : null,
                isNeedGenerateAnimatedFramedCaptcha() ? AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.FRAME_SIZES.getMaxRow() : null,
                isNeedGenerateFramedPuzzle() ? FramedPuzzleSettings.IMP.FRAMED_PUZZLE.FRAME_SIZES.getMaxRow() : null,
                isNeedGenerateAnimatedFramedPuzzle() ? AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMaxRow() : null,
                isNeedGeneratePickCaptcha() ? PickCaptchaSettings.IMP.PICK_CAPTCHA.FRAME_SIZES.getMaxRow() : null);
    }

    @Override
    public int getMaxFrameColumn() {
        // Same scheme as getMaxFrameRow, applied to the maximum column of each framed type in use.
        return findMax(isNeedGenerateFramedCaptcha() ? FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.FRAME_SIZES.getMaxColumn() : null,
                isNeedGenerateAnimatedFramedCaptcha() ? AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.FRAME_SIZES.getMaxColumn() : null,
                isNeedGenerateFramedPuzzle() ? FramedPuzzleSettings.IMP.FRAMED_PUZZLE.FRAME_SIZES.getMaxColumn() : null,
                isNeedGenerateAnimatedFramedPuzzle() ? AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.FRAME_SIZES.getMaxColumn() : null,
                isNeedGeneratePickCaptcha() ? PickCaptchaSettings.IMP.PICK_CAPTCHA.FRAME_SIZES.getMaxColumn() : null);
    }

    @Override
    public int getMaxAnimationFrames() {
        // Only the three animated types have a frame count. Example: animated hand captcha with 10
        // frames and the others unused gives 10; with none in use the result is 1.
        return findMax(isNeedGenerateAnimatedHandCaptcha() ? AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.FRAMES_COUNT : null,
                isNeedGenerateAnimatedFramedCaptcha() ? AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.FRAMES_COUNT : null,
                isNeedGenerateAnimatedFramedPuzzle() ? AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.FRAMES_COUNT : null);
    }

    /**
     * Skips nulls and returns the smallest of the remaining values.
     */
    private int findMin(Integer... values) {
        // Integer.MAX_VALUE marks that no value was seen.
        int min = Integer.MAX_VALUE;
        for (Integer v : values) {
            if (v != null && v < min) min = v;
        }
        // All-null input falls back to 1. A real value equal to Integer.MAX_VALUE is also turned
        // into 1.
        if (min == Integer.MAX_VALUE) min = 1;
        return min;
    }

    /**
     * Starts at 1, so the result is never below 1. Values of 1 or less, including 0 and negatives,
     * are ignored: (null, 0) gives 1 and (4, 9) gives 9.
     */
    private int findMax(Integer... values) {
        int max = 1;
        for (Integer v : values) {
            if (v != null && v > max) max = v;
        }
        return max;
    }

    @Override
    public CheckingListFactory getCurrentCheckingFactory(boolean bedrock) {
        // Routes to the per-platform selection below.
        return bedrock ? getCurrentCheckingFactoryForBedrock() : getCurrentCheckingFactoryForJava();
    }

    @Override
    public CheckingListFactory getCurrentCheckingFactoryForJava() {
        // Custom protection is checked before the attack state, so it takes precedence even during
        // an attack. The choice is re-evaluated on every call, so a change of state applies to the
        // next caller without rebuilding anything.
        if (nullCordX.isCustomProtection()) {
            return customCheckingFactoryForJava;
        }
        return nullCordX.isUnderBotAttack() ? attackCheckingFactoryForJava : normalCheckingFactoryForJava;
    }

    @Override
    public CheckingListFactory getCurrentCheckingFactoryForBedrock() {
        // Same precedence as the Java selection: custom first, then attack, then normal.
        if (nullCordX.isCustomProtection()) {
            return customCheckingFactoryForBedrock;
        }
        return nullCordX.isUnderBotAttack() ? attackCheckingFactoryForBedrock : normalCheckingFactoryForBedrock;
    }

    /**
     * Looks up a named custom list for the chosen platform.
     */
    @Override
    public CheckingListFactory getCustomCheckingFactoryListByName(String name, boolean bedrock) {
        Map<String, CheckingListFactory> factories = bedrock ? customCheckingFactoriesForBedrock : customCheckingFactoriesForJava;
        // The name is not lowercased here, so the caller must pass the lowercased form the map was
        // built with. Returns null for unknown names and always null when that platform was
        // disabled at load, since its map is then empty.
        return factories.get(name);
    }

    @Override
    public void setCustomCheckingFactoryListByType(CheckingListFactory checkingListFactory, boolean bedrock) {
        if (bedrock) {
            customCheckingFactoryForBedrock = checkingListFactory;
        } else {
            customCheckingFactoryForJava = checkingListFactory;
        }
    }

    @Override
    public CheckingListFactory getCustomCheckingFactoryListByType(boolean bedrock) {
        return bedrock ? customCheckingFactoryForBedrock : customCheckingFactoryForJava;
    }

    /**
     * Returns null when the name matches neither a ConditionType constant nor a template.
     * Otherwise exactly one of the two ConditionEvent arguments is non-null.
     */
    private static ConditionEvent parseConditionEvent(String name, Map<String, CheckingFactory> checkingFactoryTemplates) {
        ConditionType onSuccessType = null;
        try {
            // The enum match ignores case. An unknown name makes valueOf throw, and a null name
            // throws at toUpperCase; both are swallowed and the type stays null.
            onSuccessType = ConditionType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
        }
        CheckingFactory onSuccessFactory = null;
        if (onSuccessType == null) {
            // Only tried when no enum constant matched, so a template named like a constant is
            // never reached. This lookup is case-sensitive, unlike the enum match.
            onSuccessFactory = checkingFactoryTemplates.get(name);
        }
        if (onSuccessType == null && onSuccessFactory == null) {
            return null;
        }
        return new ConditionEvent(onSuccessType, onSuccessFactory);
    }

    public NullCordXLogger getLogger() {
        return logger;
    }

    public NullCordXImpl getNullCordX() {
        return nullCordX;
    }

    public LanguageManagerImpl getLanguageManager() {
        return languageManager;
    }

    public AntiBotChecksCreator getAntiBotChecksCreator() {
        return antiBotChecksCreator;
    }

    /**
     * Returns the live map, not a copy, so changes to it affect the usage queries and onUnload.
     */
    public Map<String, CheckingFactory> getCheckingFactoryTemplates() {
        return checkingFactoryTemplates;
    }

    @Override
    public CheckingListFactory getNormalCheckingFactoryForJava() {
        return normalCheckingFactoryForJava;
    }

    @Override
    public CheckingListFactory getAttackCheckingFactoryForJava() {
        return attackCheckingFactoryForJava;
    }

    @Override
    public CheckingListFactory getCustomCheckingFactoryForJava() {
        return customCheckingFactoryForJava;
    }

    /**
     * Returns the live map, which getCustomCheckingFactoryListByName reads directly.
     */
    public Map<String, CheckingListFactory> getCustomCheckingFactoriesForJava() {
        return customCheckingFactoriesForJava;
    }

    @Override
    public CheckingListFactory getNormalCheckingFactoryForBedrock() {
        return normalCheckingFactoryForBedrock;
    }

    @Override
    public CheckingListFactory getAttackCheckingFactoryForBedrock() {
        return attackCheckingFactoryForBedrock;
    }

    @Override
    public CheckingListFactory getCustomCheckingFactoryForBedrock() {
        return customCheckingFactoryForBedrock;
    }

    /**
     * Returns the live Bedrock map, which getCustomCheckingFactoryListByName reads directly.
     */
    public Map<String, CheckingListFactory> getCustomCheckingFactoriesForBedrock() {
        return customCheckingFactoriesForBedrock;
    }

    @Override
    public int getClientId() {
        return clientId;
    }

    @Override
    public int getKeepAliveId() {
        return keepAliveId;
    }

    @Override
    public int getWaitingTeleportId() {
        return waitingTeleportId;
    }

    @Override
    public int getPingTransactionId() {
        return pingTransactionId;
    }

    /**
     * Replaces the map that the usage queries scan and onUnload unloads. The next onLoad
     * overwrites it again.
     */
    public void setCheckingFactoryTemplates(Map<String, CheckingFactory> checkingFactoryTemplates) {
        this.checkingFactoryTemplates = checkingFactoryTemplates;
    }

    @Override
    public void setNormalCheckingFactoryForJava(CheckingListFactory normalCheckingFactoryForJava) {
        this.normalCheckingFactoryForJava = normalCheckingFactoryForJava;
    }

    @Override
    public void setAttackCheckingFactoryForJava(CheckingListFactory attackCheckingFactoryForJava) {
        this.attackCheckingFactoryForJava = attackCheckingFactoryForJava;
    }

    @Override
    public void setCustomCheckingFactoryForJava(CheckingListFactory customCheckingFactoryForJava) {
        this.customCheckingFactoryForJava = customCheckingFactoryForJava;
    }

    /**
     * The map passed in is stored as is, so later changes to it are visible through name lookups.
     * onLoad replaces it.
     */
    public void setCustomCheckingFactoriesForJava(Map<String, CheckingListFactory> customCheckingFactoriesForJava) {
        this.customCheckingFactoriesForJava = customCheckingFactoriesForJava;
    }

    @Override
    public void setNormalCheckingFactoryForBedrock(CheckingListFactory normalCheckingFactoryForBedrock) {
        this.normalCheckingFactoryForBedrock = normalCheckingFactoryForBedrock;
    }

    @Override
    public void setAttackCheckingFactoryForBedrock(CheckingListFactory attackCheckingFactoryForBedrock) {
        this.attackCheckingFactoryForBedrock = attackCheckingFactoryForBedrock;
    }

    @Override
    public void setCustomCheckingFactoryForBedrock(CheckingListFactory customCheckingFactoryForBedrock) {
        this.customCheckingFactoryForBedrock = customCheckingFactoryForBedrock;
    }

    public void setCustomCheckingFactoriesForBedrock(Map<String, CheckingListFactory> customCheckingFactoriesForBedrock) {
        this.customCheckingFactoriesForBedrock = customCheckingFactoriesForBedrock;
    }

    /**
     * These id setters override the randomly drawn values until the next onLoad redraws them.
     */
    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setKeepAliveId(int keepAliveId) {
        this.keepAliveId = keepAliveId;
    }

    public void setWaitingTeleportId(int waitingTeleportId) {
        this.waitingTeleportId = waitingTeleportId;
    }

    public void setPingTransactionId(int pingTransactionId) {
        this.pingTransactionId = pingTransactionId;
    }
}
