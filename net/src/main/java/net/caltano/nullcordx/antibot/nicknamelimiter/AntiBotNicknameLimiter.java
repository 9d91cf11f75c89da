/*
 * Checks player nicknames against regular expressions from the antibot settings, on a fixed thread
 * pool. onLoad rebuilds the pattern list and creates the pool only when the attributes check is
 * enabled, and onUnload shuts the pool down. submitLookup queues one check and reports through the
 * response whether any pattern was found. Worker threads read the same pattern list that onLoad
 * fills, and lookups submitted while no pool exists are silently dropped.
 */
package net.caltano.nullcordx.antibot.nicknamelimiter;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

@Singleton
public class AntiBotNicknameLimiter extends ManagerComponent {
    private final CheckingFactoriesImpl checkingFactories;

    private final List<Pattern> patterns = new ArrayList<>();

    private ExecutorService executor = null;

    /**
     * Decrypted once at class initialisation; entry 0 is handed to the superclass constructor as
     * the component name.
     */
    public static final String[] messages = decryptStrings(new String[]{"",
            "",
            "",
            "",
            "",
            ""});

    @Inject
    public AntiBotNicknameLimiter(NullCordXLogger logger, NullCordXImpl nullCordX, CheckingFactoriesImpl checkingFactories) {
        super(logger, nullCordX, messages[0]);

        this.checkingFactories = checkingFactories;
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // Cleared first so a reload never keeps patterns from an earlier load, even when the check
        // is now disabled.
        patterns.clear();
        if(!checkingFactories.isAttributesCheckUsed()) {
            logger.log(Level.INFO, componentName+messages[1]);
            return;
        }

        for(String patternString : AntibotSettings.IMP.ANTIBOT.ATTRIBUTES_LIMITER_CHECK.NICKNAME_PATTERNS) {
            try {
                patterns.add(Pattern.compile(patternString));
            } catch(Exception e) {
                logger.log(Level.SEVERE, messages[2]+patternString+messages[3], e);
            }
        }

        int threads = AntibotSettings.IMP.ANTIBOT.ATTRIBUTES_LIMITER_CHECK.THREAD_POOL_SIZE;
        // A setting of -1 means one thread per available processor, so eight threads on an
        // eight-core machine.
        if(threads==-1) {
            threads = Runtime.getRuntime().availableProcessors();
        }

        this.executor = Executors.newFixedThreadPool(
                threads,
                new ThreadFactoryBuilder()
                        .setNameFormat(messages[4])
                        .build());
    }

    @Override
    protected void onUnload() {
        if(executor!=null) {
            try {
                executor.shutdown();
                // Waits at most five seconds for queued lookups; the field is reset only when no
                // exception occurs.
                executor.awaitTermination(5L, TimeUnit.SECONDS);
                executor = null;
            } catch(Exception e) {
                logger.log(Level.SEVERE, messages[5], e);
            }
        }
    }

    public void submitLookup(String name, NicknameLookupResponse response) {
        if(executor==null) {
            return;
        }

        executor.execute(() -> {
            // Checked on the pool thread just before matching, so a response can opt out while its
            // task waits in the queue.
            if(!response.canExecute()) {
                return;
            }

            boolean match = matchName(name);
            response.onExecute(match);
        });
    }

    public boolean matchName(String name) {
        for(Pattern pattern : patterns) {
            // find() succeeds on a match anywhere in the name, so the pattern "bot" matches
            // "xbot12".
            if(pattern.matcher(name).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the provider's default DESede transformation; ciphertext characters map to bytes as
     * ISO-8859-1 and the plaintext is read as UTF-8.
     */
    public static String decryptString(String input) throws Exception {
        String deskey = "";
        byte[] keyBytes = deskey.getBytes("ISO-8859-1");

        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));
        
        Cipher cipher = Cipher.getInstance("DESede");

        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));

        String decryptedText = new String(decryptedBytes, "UTF8");
        
        return decryptedText;

    }

    // Decrypts each entry in place; entries that fail to decrypt are left unchanged.
    public static String[] decryptStrings(String[] input) {
        for(int i = 0; i < input.length; i++)
        {
            try
            {
                input[i] = decryptString(input[i]);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return input;

    }
}
