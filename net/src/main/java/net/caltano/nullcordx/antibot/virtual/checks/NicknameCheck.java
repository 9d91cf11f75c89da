/*
 * An anti-bot check that holds a joining player in place and then has the player's nickname looked
 * up. When added, it turns off falling, sends a cached position-sync packet and calls
 * awaitTeleportConfirm. It then queues the lookup on the player's channel event loop. The lookup
 * reply is handed back to that event loop, where the check completes either with a
 * blacklisted-username kick or with success. Each text shown or logged comes from small string
 * tables that are DESede-decrypted when the class is initialised.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.antibot.nicknamelimiter.AntiBotNicknameLimiter;
import net.caltano.nullcordx.antibot.nicknamelimiter.NicknameLookupResponse;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.config.AntibotSettings;

public class NicknameCheck extends AbstractBoundingChecking {

    private final AntiBotNicknameLimiter antiBotNicknameLimiter;

    public NicknameCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding);
        // Taken from the proxy's global NullCordX instance, not from the nullCordX constructor
        // argument.
        this.antiBotNicknameLimiter = BungeeCord.getInstance().getNullCordX().getAntiBotNicknameLimiter();
    }

    @Override
    public String getName() {
        return decryptedStrings[0];
    }

    @Override
    public void onAdded(boolean flush) {
        // Falling is disabled and the position synced before the lookup is queued, so the player
        // stays still while the check waits.
        connector.disableFalling();
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPosition());

        connector.awaitTeleportConfirm();

        // The connection may close before this queued task runs, so disconnect is checked again
        // before starting the lookup.
        connector.getChannel().getHandle().eventLoop().execute(() -> {
            if (connector.isDisconnected()) return;
            startLookup();
        });
    }

    @Override
    public void onRemoved() {

    }

    @Override
    public void onScheduledTask() {
        // Resends a cached checking message in the player's language, delayed by the configured
        // CHECKING_MESSAGES_DELAY.
        connector.sendCachedPacketWithDelay(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(connector.getLanguageType()).getCachedMessageCountryChecking(), AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }


    private void startLookup() {
        // The callback's canExecute reports false once the player has disconnected.
        antiBotNicknameLimiter.submitLookup(connector.getName(), new NicknameLookupResponse() {

            @Override
            public boolean canExecute() {
                return !connector.isDisconnected();
            }

            @Override
            public void onExecute(boolean detected) {
                if (connector.isDisconnected()) return;

                // Completion is put back on the channel's event loop, and disconnect is checked
                // again because the player may leave between the reply and this task.
                connector.getChannel().getHandle().eventLoop().execute(() -> {
                    if (connector.isDisconnected()) return;

                    if (nullCordX.canSendDebugLog()) {
                        nullCordX.sendDebugLog(decryptedStrings[0] + connector.getName() + decryptedStrings[1] + detected);
                    }

                    // A detected name ends the check with KickType.BLACKLISTED_USERNAME and the
                    // reason held in entry 2; otherwise the plain complete() is used.
                    if (detected) {
                        complete(KickType.BLACKLISTED_USERNAME, decryptedStrings[2]);
                    } else {
                        complete();
                    }
                });
            }

            // The callback's own three-entry table, separate from the outer one: entries 0 and 1
            // frame the debug line, and entry 2 is the kick reason.
            public static final String[] decryptedStrings = decryptStrings(new String[]{"", "", ""});

            // Decrypts one DESede-encrypted string.
            public static String decryptString(String input) throws Exception {
                String desKey = "";
                byte[] keyBytes = desKey.getBytes("ISO-8859-1");
                SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
                SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));
                Cipher cipher = Cipher.getInstance("DESede");
                // Mode 2 is Cipher.DECRYPT_MODE; the input is read as ISO-8859-1 bytes and the
                // output decoded as UTF-8.
                cipher.init(2, key);
                byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
                String decryptedText = new String(decryptedBytes, "UTF8");
                return decryptedText;
            }

            // Decrypts the string table in place; entries that fail stay as they were.
            public static String[] decryptStrings(String[] input) {
                // Each failure is caught and its stack trace printed, so no exception leaves the
                // static initialiser.
                for (int i = 0; i < input.length; i++) {
                    try {
                        input[i] = decryptString(input[i]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return input;
            }
        });

    }

    /**
     * The outer one-entry table; entry 0 is returned by getName().
     */
    public static final String[] decryptedStrings = decryptStrings(new String[]{""});

    // Decrypts one DESede-encrypted string.
    public static String decryptString(String input) throws Exception {
        String desKey = "";
        byte[] keyBytes = desKey.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("DESede");
        // As in the callback's copy, 2 is Cipher.DECRYPT_MODE, and the key and input are both
        // taken as ISO-8859-1 bytes.
        cipher.init(2, key);
        byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
        String decryptedText = new String(decryptedBytes, "UTF8");
        return decryptedText;
    }

    // Decrypts the string table in place; entries that fail stay as they were.
    public static String[] decryptStrings(String[] input) {
        // The array passed in is changed in place and returned, and an entry whose decryption
        // throws is left as it was.
        for (int i = 0; i < input.length; i++) {
            try {
                input[i] = decryptString(input[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return input;
    }
}
