/*
 * Console subcommand that flips the proxy's custom protection flag and reports the new state to
 * the sender. Its two labels come from a static array decrypted once at class load with Triple
 * DES. The first label names this node for the parent command tree. The second is the placeholder
 * in the status message that is replaced by the enabled or disabled text.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleToggleCustomCommand extends CommandNodeBungee {

    /**
     * Decryption runs in the static initializer, so it finishes before the constructor reads the
     * first entry; an entry that fails to decrypt keeps its given value.
     */
    public static final String[] commandLabels = decryptStrings(new String[]{"",
            ""});

    public ConsoleToggleCustomCommand(CommandNodeBungee parentNode) {
        super(parentNode, commandLabels[0]);
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender executorImpl) {
        return Collections.singletonList(getMessagesSettings(executorImpl).MESSAGES.
                NULLCORDX.CONSOLE_TOGGLE_CUSTOM_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender executorImpl, String[] args) {
        // The toggle takes no arguments; any argument prints help and leaves the flag unchanged.
        if (args.length != 0) {
            sendCurrentHelp(executorImpl);
            return;
        }

        NullCordXImpl nullcord = BungeeCord.getInstance().getNullCordX();
        // Writes the negation of the current value, so each run switches true to false or false to
        // true.
        nullcord.setCustomProtection(!nullcord.isCustomProtection());

        executorImpl.sendMessage(getMessagesSettings(executorImpl).MESSAGES.
                NULLCORDX.CUSTOM_PROTECTION_MODE
                .replace(commandLabels[1],
                        nullcord.isCustomProtection() ?
                                getMessagesSettings(executorImpl).MESSAGES.
                                        NULLCORDX.ENABLED.getComponent() : getMessagesSettings(executorImpl).MESSAGES.
                                NULLCORDX.DISABLED.getComponent()));
    }

    /**
     * Builds the key and reads the ciphertext from ISO-8859-1 bytes, decrypts with the provider's
     * default DESede mode and padding, and decodes the result as UTF-8; any key, padding or
     * charset failure is thrown to the caller.
     */
    public static String decryptString(String toDecrypt) throws Exception {
        String codedKey = "";
        byte[] encryptionKey = codedKey.getBytes("ISO-8859-1");
        SecretKeyFactory desDecryptKeyFactory = SecretKeyFactory.getInstance("DESede");
        SecretKey desDecryptKey = desDecryptKeyFactory.generateSecret(new DESedeKeySpec(encryptionKey));
        Cipher decryptCipher = Cipher.getInstance("DESede");
        decryptCipher.init(Cipher.DECRYPT_MODE, desDecryptKey);
        byte[] decryptedTextBytes = decryptCipher.doFinal(toDecrypt.getBytes("ISO-8859-1"));
        String plainText = new String(decryptedTextBytes, "UTF8");
        return plainText;
    }

    /**
     * Decrypts the array in place and returns that same array; a failing entry is logged and left
     * as it was, and the loop still continues with the remaining entries.
     */
    public static String[] decryptStrings(String[] toDecrypt) {
        for (int i = 0; i < toDecrypt.length; i++) {
            try {
                toDecrypt[i] = decryptString(toDecrypt[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toDecrypt;
    }
}
