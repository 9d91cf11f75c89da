/*
 * Defines a proxy command node that replies with help text. Its name is the first entry of an
 * array that is decrypted once, when the class loads. The command's description comes from each
 * sender's message settings.
 */
package net.caltano.nullcordx.commands.proxy;

import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class CommonHelpCommand extends CommandNodeBungee {
    /**
     * The array is decrypted in place during static initialization, before any constructor reads
     * entry zero.
     */
    public static final String[] commandName = decryptAll(new String[] {""});

    public CommonHelpCommand(CommandNodeBungee parent, String permission) {
        super(parent, commandName[0], permission);
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.COMMON_HELP_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Any argument at all selects the current help, while no arguments gives the full help.
        if (args.length != 0) {
            sendCurrentHelp(sender);
        } else {
            sendHelp(sender);
        }
    }

    public static String decrypt(String data) throws Exception {
        String key = "";

        // ISO-8859-1 turns each character into one byte, so the string's characters become the key
        // bytes.
        byte[] bkey = key.getBytes("ISO-8859-1");

        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey sk = factory.generateSecret(new DESedeKeySpec(bkey));
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, sk);

        // The ciphertext is read back one character per byte, decrypted with the provider's
        // default mode and padding, and then decoded as UTF-8.
        byte[] decrypted = cipher.doFinal(data.getBytes("ISO-8859-1"));
        String text = new String(decrypted, "UTF8");

        return text;
    }

    public static  String[] decryptAll(String[] data) {
        for (int i = 0; i < data.length; i++) {
            try {
                // A failing entry is logged and left unchanged, so the returned array, which is
                // the same one passed in, may mix decrypted and untouched values.
                data[i] = decrypt(data[i]);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        return data;
    }
}
