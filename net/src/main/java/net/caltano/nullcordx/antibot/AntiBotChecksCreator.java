/*
 * Builds the antibot check factories from the configured mode templates and turns a list of mode
 * names into a list factory. Call load() first so the optional allowed-region box is set; the
 * anonymous factories read that field each time they create a check.
 * createCheckingFactoryTemplates registers every template under a lower-cased name, and the first
 * name registered wins. createCheckingFactoryByModes then looks up each mode in that map and falls
 * back to an empty check when a mode is unknown. It lazy-loads each resolved factory, follows its
 * success and failure goto chains, and wraps the result in an unmodifiable shared list.
 */
package net.caltano.nullcordx.antibot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

import net.caltano.nullcordx.LanguageManagerImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.virtual.checks.ASNCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedPuzzleCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AttributesCheck;
import net.caltano.nullcordx.antibot.virtual.checks.CaptchaCheckFactory;
import net.caltano.nullcordx.antibot.virtual.checks.CountryCheck;
import net.caltano.nullcordx.antibot.virtual.checks.DummyCheck;
import net.caltano.nullcordx.antibot.virtual.checks.EmptyCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndAnimatedHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndHandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndHandCaptchaCheckFactory;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndProxyCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FallAndProxyCheckFactory;
import net.caltano.nullcordx.antibot.virtual.checks.FallCheckFactory;
import net.caltano.nullcordx.antibot.virtual.checks.FramedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.FramedPuzzleCheck;
import net.caltano.nullcordx.antibot.virtual.checks.HandCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.PickCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.ProxyCheck;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.checking.AbstractChecking;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingListFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.checking.ConditionData;
import net.caltano.nullcordx.api.checking.ConditionEvent;
import net.caltano.nullcordx.api.checking.ConditionType;
import net.caltano.nullcordx.api.checking.LazyLoadedCheckingFactory;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBoundingBox;
import net.caltano.nullcordx.api.utils.location.Vector3D;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

/**
 * Held as a single injected instance, so every factory it creates shares the one
 * axisAlignedBounding value set by load().
 */
@Singleton
public class AntiBotChecksCreator {
    private final NullCordXLogger logger;
    private final LanguageManagerImpl languageManager;
    /**
     * Null until load() runs, and stays null when the allowed region is disabled. The anonymous
     * factories read this field whenever createChecking is called, not when they are built, so a
     * later load() changes the region for checks created from then on.
     */
    private AxisAlignedBounding axisAlignedBounding;

    /**
     * Only stores the logger and language manager; no settings are read until load() or
     * createCheckingFactoryTemplates is called.
     */
    @Inject
    public AntiBotChecksCreator(NullCordXLogger logger, LanguageManagerImpl languageManager) {
        this.logger = logger;
        this.languageManager = languageManager;
    }

    /**
     * Reads the allowed-region settings and replaces the shared bounding box. Call it before any
     * check is created, or the checks will receive a null region.
     */
    public void load() {
        // Stays null when the region is disabled, so checks get no bounding box at all.
        AxisAlignedBounding alignedBounding = null;
        AntibotSettings.ANTIBOT.DIMENSION.ALLOWED_REGION allowedRegionSettings = AntibotSettings.IMP.ANTIBOT.DIMENSION.ALLOWED_REGION;
        if (allowedRegionSettings.ENABLED) {
            AntibotSettings.ANTIBOT.DIMENSION.LOCATION location = AntibotSettings.IMP.ANTIBOT.DIMENSION.LOCATION;
            // Builds the box from the configured location and the three sizes from the region
            // settings.
            alignedBounding = AxisAlignedBoundingBox.createFromLocationAndSize(
                    Vector3D.of(location.X, location.Y, location.Z),
                    allowedRegionSettings.X_SIZE, allowedRegionSettings.Y_SIZE, allowedRegionSettings.Z_SIZE
            );
        }
        // The field is assigned even when the region is disabled, so a reload with the region
        // turned off clears a box left by an earlier call.
        this.axisAlignedBounding = alignedBounding;
    }

    /**
     * Walks each template group in a fixed order and registers one factory per entry. Because
     * checkAndAddCheckingFactory keeps the first entry for a name, that order decides ties. For
     * example, "Fall" defined both as an empty template and as a fall template keeps the empty
     * one, and the second is logged as SEVERE and dropped. The executor and checkingFactories are
     * passed only to the fall-based factories.
     */
    public Map<String, CheckingFactory> createCheckingFactoryTemplates(ForkJoinPool executor, CheckingFactoriesImpl checkingFactories) {
        Map<String, CheckingFactory> checkingFactoryTemplates = new HashMap<>();
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.EMPTY_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.EMPTY_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.EMPTY_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            // Each template gets its own fresh ConditionData. Setting conditions on one factory
            // therefore never changes another. The loop variable data is captured per iteration,
            // so each factory keeps its own settings.
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new LazyLoadedCheckingFactory(name, constructDefaultConditionData()) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    // MAX_CHECK_TIME is read from the captured template object each time a check
                    // is created.
                    return new EmptyCheck(this, connector, nullCordX, axisAlignedBounding, data.MAX_CHECK_TIME);
                }

                @Override
                public Class<? extends AbstractVirtualChecking> getType() {
                    return EmptyCheck.class;
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FALL_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            // Fall templates need the executor and the checkingFactories registry in addition to
            // the template settings, unlike the empty template above.
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new FallCheckFactory(name, constructDefaultConditionData(), data, executor, checkingFactories));
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.HAND_CAPTCHA_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            // The check class is passed for type reporting. maxAttempts, maxSolves,
            // newCaptchaOnFail, answerPrefix and messagesByLanguage used in createChecking are
            // taken from the enclosing CaptchaCheckFactory instance, not from data.
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new CaptchaCheckFactory(name, constructDefaultConditionData(), HandCaptchaCheck.class, languageManager, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new HandCaptchaCheck(this, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new CaptchaCheckFactory(name, constructDefaultConditionData(), AnimatedHandCaptchaCheck.class, languageManager, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new AnimatedHandCaptchaCheck(this, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FRAMED_CAPTCHA_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new CaptchaCheckFactory(name, constructDefaultConditionData(), FramedCaptchaCheck.class, languageManager, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new FramedCaptchaCheck(this, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.ANIMATED_FRAMED_CAPTCHA_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new CaptchaCheckFactory(name, constructDefaultConditionData(), AnimatedFramedCaptchaCheck.class, languageManager, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new AnimatedFramedCaptchaCheck(this, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.PUZZLE_CAPTCHA_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FRAMED_PUZZLE_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.PUZZLE_CAPTCHA_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            // Puzzle templates reuse CaptchaCheckFactory but add two settings that the factory
            // does not hold. The createChecking override below reads them straight from the
            // captured template.
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new CaptchaCheckFactory(name, constructDefaultConditionData(), FramedPuzzleCheck.class, languageManager, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    // COMPLETE_ON_CHAT and EXPECT_CODE come from data at each creation; the other
                    // captcha settings come from the factory.
                    return new FramedPuzzleCheck(this, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, data.COMPLETE_ON_CHAT, data.EXPECT_CODE, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.PUZZLE_CAPTCHA_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.ANIMATED_FRAMED_PUZZLE_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.PUZZLE_CAPTCHA_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new CaptchaCheckFactory(name, constructDefaultConditionData(), AnimatedFramedPuzzleCheck.class, languageManager, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    // Same wiring as the framed puzzle above, differing only in the check class
                    // that is built.
                    return new AnimatedFramedPuzzleCheck(this, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, data.COMPLETE_ON_CHAT, data.EXPECT_CODE, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.PICK_CAPTCHA_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.CAPTCHA_CHECK_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new CaptchaCheckFactory(name, constructDefaultConditionData(), PickCaptchaCheck.class, languageManager, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new PickCaptchaCheck(this, connector, nullCordX, axisAlignedBounding, maxAttempts, maxSolves, newCaptchaOnFail, answerPrefix, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_CAPTCHA_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FALL_AND_HAND_CAPTCHA_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_CAPTCHA_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            // Combined fall and captcha templates get both the fall inputs (data, executor,
            // checkingFactories) and the captcha limits, all taken from the same template object.
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new FallAndHandCaptchaCheckFactory(name, constructDefaultConditionData(), FallAndHandCaptchaCheck.class, languageManager, data, executor, checkingFactories, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    // The fall data list is chosen per connection: Geyser users get the Geyser
                    // list, everyone else the Java list. The position and block packets come from
                    // fields of the enclosing factory.
                    return new FallAndHandCaptchaCheck(this, connector, nullCordX, axisAlignedBounding, data.MAX_CHECK_TIME, data.MIN_HEIGHT_RESET, cachedSynchronizePlayerPosition, connector.isGeyser() ? cachedFallDataForGeyserList : cachedFallDataForJavaList, tempCachedBlockPlacePacket, tempCachedBlockRemovePacket, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_CAPTCHA_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FALL_AND_ANIMATED_HAND_CAPTCHA_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_CAPTCHA_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new FallAndHandCaptchaCheckFactory(name, constructDefaultConditionData(), FallAndAnimatedHandCaptchaCheck.class, languageManager, data, executor, checkingFactories, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    // Identical to the hand-captcha variant above except for the check class
                    // built.
                    return new FallAndAnimatedHandCaptchaCheck(this, connector, nullCordX, axisAlignedBounding, data.MAX_CHECK_TIME, data.MIN_HEIGHT_RESET, cachedSynchronizePlayerPosition, connector.isGeyser() ? cachedFallDataForGeyserList : cachedFallDataForJavaList, tempCachedBlockPlacePacket, tempCachedBlockRemovePacket, data.MAX_ATTEMPTS, data.MAX_SOLVES, data.NEW_CAPTCHA_ON_FAIL, data.ANSWER_PREFIX, messagesByLanguage);
                }
            });
        }
        for (Map.Entry<String, AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_PROXY_TEMPLATE> entry : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.FALL_AND_PROXY_CHECK_TEMPLATES.entrySet()) {
            AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_PROXY_TEMPLATE data = entry.getValue();
            String name = entry.getKey();
            // No captcha settings here, so no language manager is passed; only the fall inputs are
            // given.
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new FallAndProxyCheckFactory(name, constructDefaultConditionData(), FallAndProxyCheck.class, data, executor, checkingFactories) {
                @Override
                public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    // Uses the same per-connection Geyser/Java fall data choice as the fall and
                    // captcha variants.
                    return new FallAndProxyCheck(this, connector, nullCordX, axisAlignedBounding, data.MAX_CHECK_TIME, data.MIN_HEIGHT_RESET, cachedSynchronizePlayerPosition, connector.isGeyser() ? cachedFallDataForGeyserList : cachedFallDataForJavaList, tempCachedBlockPlacePacket, tempCachedBlockRemovePacket);
                }
            });
        }

        // These four groups are plain name lists with no per-template settings; each name only
        // gets a lazy-loaded factory with default conditions.
        for (String name : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.COUNTRY_CHECK_TEMPLATES) {
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new LazyLoadedCheckingFactory(name, constructDefaultConditionData()) {
                @Override
                public AbstractChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new CountryCheck(this, connector, nullCordX, axisAlignedBounding);
                }

                @Override
                public Class<? extends AbstractChecking> getType() {
                    return CountryCheck.class;
                }
            });
        }
        for (String name : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.ASN_CHECK_TEMPLATES) {
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new LazyLoadedCheckingFactory(name, constructDefaultConditionData()) {
                @Override
                public AbstractChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new ASNCheck(this, connector, nullCordX, axisAlignedBounding);
                }

                @Override
                public Class<? extends AbstractChecking> getType() {
                    return ASNCheck.class;
                }
            });
        }
        for (String name : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.PROXY_CHECK_TEMPLATE) {
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new LazyLoadedCheckingFactory(name, constructDefaultConditionData()) {
                @Override
                public AbstractChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new ProxyCheck(this, connector, nullCordX, axisAlignedBounding);
                }

                @Override
                public Class<? extends AbstractChecking> getType() {
                    return ProxyCheck.class;
                }
            });
        }
        for (String name : AntibotSettings.IMP.ANTIBOT.MODES_TEMPLATE.ATTRIBUTES_CHECK_TEMPLATE) {
            checkAndAddCheckingFactory(checkingFactoryTemplates, name, new LazyLoadedCheckingFactory(name, constructDefaultConditionData()) {
                @Override
                public AbstractChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                    return new AttributesCheck(this, connector, nullCordX, axisAlignedBounding);
                }

                @Override
                public Class<? extends AbstractChecking> getType() {
                    return AttributesCheck.class;
                }
            });
        }
        // The returned HashMap stays mutable and is keyed by lower-cased names, matching the
        // lookup in createCheckingFactoryByModes.
        return checkingFactoryTemplates;
    }

    /**
     * Resolves each mode name against the templates, loads it, and loads the factories reachable
     * through its success and failure gotos. For example, modes ["Fall", "Typo"] look up "fall"
     * and "typo". When "typo" is missing, it is replaced by an empty check and a warning naming it
     * and this list's name is logged. An empty modes list yields exactly one default empty check.
     */
    public CheckingListFactory createCheckingFactoryByModes(List<String> modes, Map<String, CheckingFactory> checkingFactoryTemplates, String name) {
        List<CheckingFactory> checking = new ArrayList<>();
        if (!modes.isEmpty()) {
            for (String mode : modes) {
                // Template keys were lower-cased with Locale.ROOT when registered, so the lookup
                // must lower-case the same way to be case-insensitive.
                CheckingFactory checkingFactory = checkingFactoryTemplates.get(mode.toLowerCase(Locale.ROOT));
                if (checkingFactory == null) {
                    // The fallback is a new instance each time, named "empty", so two unknown
                    // modes give two separate factories.
                    checkingFactory = createDefaultEmptyChecking();
                    logger.log(Level.WARNING, "Failed to detect template mode '" + mode + "' for " + name + ". Using empty...");
                }
                // Loading happens before the goto chains are walked, so a mode is ready even if
                // its chain loading stops early.
                loadCheckingFactory(checkingFactory);
                ConditionData conditionData = checkingFactory.getConditionData();

                // Depth starts at 1 for the first successor. The success and failure chains are
                // walked separately, each following only its own kind of goto.
                lazyLoadSuccessCheckingFactory(conditionData, 1);
                lazyLoadFailedCheckingFactory(conditionData, 1);

                // Repeated mode names add the same factory instance more than once.
                checking.add(checkingFactory);
            }
        } else {
            // Logged only at INFO level because the fallback keeps the list non-empty.
            logger.log(Level.INFO, "It seems '" + name + "' does not have a list of modes! We add one empty.");
            checking.add(createDefaultEmptyChecking());
        }

        // getUsedFactories hands out this shared unmodifiable view. createNewCheckingFactoriesList
        // returns a new mutable copy on each call, so callers can change their copy without
        // affecting the shared list.
        List<CheckingFactory> doneCheckingFactories = Collections.unmodifiableList(checking);
        return new CheckingListFactory() {
            @Override
            public List<CheckingFactory> createNewCheckingFactoriesList() {
                return new ArrayList<>(doneCheckingFactories);
            }

            @Override
            public List<CheckingFactory> getUsedFactories() {
                return doneCheckingFactories;
            }
        };
    }

    /**
     * Loads a factory once: one that already reports itself as lazy loaded is skipped, so shared
     * goto targets are not loaded twice.
     */
    private void loadCheckingFactory(CheckingFactory checkingFactory) {
        if (checkingFactory.isLazyLoaded()) {
            return;
        }
        logger.log(Level.INFO, "Loading antibot check '" + checkingFactory.getName() + "'...");
        try {
            // Wall-clock milliseconds, used only for the log line.
            long start = System.currentTimeMillis();
            checkingFactory.lazyLoad();
            long end = System.currentTimeMillis();

            logger.log(Level.INFO, "Antibot check '" + checkingFactory.getName() + "' loaded in " + (end - start) + "ms");
        } catch (Exception e) {
            // Only Exception is caught and logged. The caller carries on and still adds the
            // factory, and still walks its chains, even when loading failed.
            logger.log(Level.SEVERE, "Failed to load antibot check '" + checkingFactory.getName() + "'", e);
        }
    }

    /**
     * Follows the success goto from one factory to the next, loading each target. The recursion
     * continues even when a target was already loaded, so a cycle such as A to B to A only ends at
     * the depth limit. With the caller passing 1, targets are loaded at depths 1 to 255, and the
     * 256th logs SEVERE and stops.
     */
    private void lazyLoadSuccessCheckingFactory(ConditionData conditionData, int innerCount) {
        ConditionEvent successEvent = conditionData.getOnSuccessEvent();
        CheckingFactory successFactory = successEvent.getCheckingFactory();
        if (successFactory != null) {
            // The limit is checked before loading, so the factory named in the log is not loaded.
            if (innerCount >= 256) {
                logger.log(Level.SEVERE, "Too many nested goto conditions for successful check. Current check: " + successFactory.getName());
                return;
            }
            loadCheckingFactory(successFactory);
            lazyLoadSuccessCheckingFactory(successFactory.getConditionData(), innerCount + 1);
        }
    }

    /**
     * Mirror of the success walk, following failure gotos with the same limit of 256. Failure
     * targets of factories reached through success gotos are not walked here, and the reverse is
     * also true.
     */
    private void lazyLoadFailedCheckingFactory(ConditionData conditionData, int innerCount) {
        ConditionEvent failedEvent = conditionData.getOnFailedEvent();
        CheckingFactory failedFactory = failedEvent.getCheckingFactory();
        if (failedFactory != null) {
            if (innerCount >= 256) {
                logger.log(Level.SEVERE, "Too many nested goto conditions for failed check. Current check: " + failedFactory.getName());
                return;
            }
            // Load first, then descend into this target's own failure goto.
            loadCheckingFactory(failedFactory);
            lazyLoadFailedCheckingFactory(failedFactory.getConditionData(), innerCount + 1);
        }
    }

    /**
     * Keys are lower-cased so the mode lookup is case-insensitive. The first factory stored under
     * a name is kept, and any later one is logged as SEVERE and discarded.
     */
    private void checkAndAddCheckingFactory(Map<String, CheckingFactory> checkingFactoryTemplates, String name, CheckingFactory checkingFactory) {
        name = name.toLowerCase(Locale.ROOT);
        if (checkingFactoryTemplates.get(name) != null) {
            logger.log(Level.SEVERE, "Failed to add a mode template: Template with name '" + name + "' already exists!");
            return;
        }

        checkingFactoryTemplates.put(name, checkingFactory);
    }

    /**
     * Fallback used for unknown modes and for empty mode lists. getConditionData builds new
     * defaults on every call (success NEXT, failure KICK, no goto target), so chain walking from
     * it stops at once. setConditionData does nothing, so its conditions cannot be changed.
     */
    private CheckingFactory createDefaultEmptyChecking() {
        return new CheckingFactory() {
            @Override
            public String getName() {
                return "empty";
            }

            @Override
            public AbstractVirtualChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                // Uses a fixed max check time of 5000 in place of a template value, but reads the
                // current shared bounding box.
                return new EmptyCheck(this, connector, nullCordX, axisAlignedBounding, 5000);
            }

            @Override
            public Class<? extends AbstractVirtualChecking> getType() {
                return EmptyCheck.class;
            }

            @Override
            public ConditionData getConditionData() {
                return constructDefaultConditionData();
            }

            // Deliberately empty; see the note on getConditionData above.
            @Override
            public void setConditionData(ConditionData data) {
            }
        };
    }

    /**
     * Static and independent of load(): it builds a one-entry list holding a "dummy" factory. It
     * does no lazy loading, no chain walk and no bounding box, because DummyCheck receives none.
     */
    public static CheckingListFactory createDummyCheckingListFactory() {
        List<CheckingFactory> checking = new ArrayList<>();
        checking.add(
                new LazyLoadedCheckingFactory("dummy", constructDefaultConditionData()) {
                    @Override
                    public AbstractChecking createChecking(CheckingUser connector, NullCordX nullCordX) {
                        return new DummyCheck(this, connector, nullCordX);
                    }

                    @Override
                    public Class<? extends AbstractChecking> getType() {
                        return DummyCheck.class;
                    }
                }
        );

        // Same shared-view and fresh-copy arrangement as createCheckingFactoryByModes.
        List<CheckingFactory> doneCheckingFactories = Collections.unmodifiableList(checking);
        return new CheckingListFactory() {
            @Override
            public List<CheckingFactory> createNewCheckingFactoriesList() {
                return new ArrayList<>(doneCheckingFactories);
            }

            @Override
            public List<CheckingFactory> getUsedFactories() {
                return doneCheckingFactories;
            }
        };
    }

    /**
     * Default conditions pair a NEXT success event with a KICK failure event, both without a
     * target factory, followed by two flags both set to true.
     */
    public static ConditionData constructDefaultConditionData() {
        return new ConditionData(
                constructDefaultSuccessConditionEvent(),
                constructDefaultFailedConditionEvent(),
                true, true
        );
    }

    /**
     * The null target is what ends the success chain walk in lazyLoadSuccessCheckingFactory.
     */
    public static ConditionEvent constructDefaultSuccessConditionEvent() {
        return new ConditionEvent(ConditionType.NEXT, null);
    }

    /**
     * The null target likewise ends the failure chain walk in lazyLoadFailedCheckingFactory.
     */
    public static ConditionEvent constructDefaultFailedConditionEvent() {
        return new ConditionEvent(ConditionType.KICK, null);
    }
}
