/*
 * Checks player nicknames and client brands against regular expressions from the antibot settings,
 * using a thread pool of its own. onLoad rebuilds both pattern lists and creates the pool, but
 * only when the antibot settings use the attributes check; otherwise the lists stay empty and no
 * pool is made. submitLookup queues a job that first asks the response whether it still wants a
 * result, then reports both match flags. onUnload shuts the pool down and, once it has waited,
 * clears the reference.
 */
package net.caltano.nullcordx.antibot.attributeslimiter;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

@Singleton
public class AntiBotAttributesLimiter extends ManagerComponent {

    private final CheckingFactoriesImpl checkingFactories;
    private final List<Pattern> nicknamePatterns = new ArrayList<>();
    private final List<Pattern> brandPatterns = new ArrayList<>();
    /**
     * Null until onLoad builds the pool and again after onUnload; submitLookup treats null as "not
     * running".
     */
    private ExecutorService executor = null;

    @Inject
    public AntiBotAttributesLimiter(NullCordXLogger logger, NullCordXImpl nullCordX, CheckingFactoriesImpl checkingFactories) {
        super(logger, nullCordX, "AntiBotAttributesLimiter");
        this.checkingFactories = checkingFactories;
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // Cleared first so a reload never keeps patterns from earlier settings, even when the
        // check is now disabled.
        this.nicknamePatterns.clear();
        this.brandPatterns.clear();
        if (!this.checkingFactories.isAttributesCheckUsed()) {
            logger.log(Level.INFO, componentName + " disabled: Not used anywhere in the antibot settings!");
            return;
        }
        for (String patternString : AntibotSettings.IMP.ANTIBOT.ATTRIBUTES_LIMITER_CHECK.NICKNAME_PATTERNS) {
            try {
                // A pattern that fails to compile is logged and skipped while the rest still load;
                // an empty list simply matches nothing.
                this.nicknamePatterns.add(Pattern.compile(patternString));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to parse pattern '" + patternString + "'", e);
            }
        }
        for (String patternString : AntibotSettings.IMP.ANTIBOT.ATTRIBUTES_LIMITER_CHECK.BRAND_PATTERNS) {
            try {
                this.brandPatterns.add(Pattern.compile(patternString));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to parse pattern '" + patternString + "'", e);
            }
        }
        // -1 means one thread per available processor, e.g. 8 threads on an 8-core machine; any
        // other value goes straight to newFixedThreadPool, which throws IllegalArgumentException
        // for zero or less.
        int threads = AntibotSettings.IMP.ANTIBOT.ATTRIBUTES_LIMITER_CHECK.THREAD_POOL_SIZE;
        if (threads == -1) threads = Runtime.getRuntime().availableProcessors();
        this.executor = Executors.newFixedThreadPool(
                threads,
                new ThreadFactoryBuilder()
                        .setNameFormat("NullCordX-Attributes-Check-%d")
                        .build()
        );
    }

    @Override
    protected void onUnload() {
        if (executor != null) {
            try {
                executor.shutdown();
                // Waits up to five seconds for queued lookups; if the wait is interrupted, the
                // catch logs it and executor keeps its value.
                executor.awaitTermination(5, TimeUnit.SECONDS);
                executor = null;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error during executor shutdown", e);
            }
        }
    }

    /**
     * The result arrives through response.onExecute on a pool thread, not the caller's; when the
     * limiter is not loaded the response gets no callback at all.
     */
    public void submitLookup(String nickname,
                             String brand,
                             AttributeLookupResponse response) {
        if (executor == null) return;
        executor.execute(() -> {
            // Checked on the pool thread just before matching, so a response that lost interest
            // while queued skips the work and gets no callback.
            if (!response.canExecute()) return;
            boolean nicknameDetected = matchNickname(nickname);
            boolean brandDetected = matchBrand(brand);
            response.onExecute(new AttributeResponse(nicknameDetected, brandDetected));
        });
    }

    /**
     * A null name counts as no match; otherwise true when any nickname pattern is found in it.
     */
    public boolean matchNickname(String name) {
        if (name == null) return false;
        return matchString(this.nicknamePatterns, name);
    }

    public boolean matchBrand(String name) {
        if (name == null) return false;
        return matchString(brandPatterns, name);
    }

    private static boolean matchString(List<Pattern> patterns, String name) {
        for (Pattern pattern : patterns) {
            // find() accepts a match anywhere, so a pattern "bot" flags "xbot123"; the first hit
            // ends the loop.
            if (pattern.matcher(name).find()) return true;
        }
        return false;
    }
}
