/*
 * A console command removes one user from the proxy's cached user data and tells the sender
 * whether that name was cached. While the argument is typed, it suggests the names of online
 * players. Its strings live in a static array that is decrypted with Triple DES when the class
 * initializes, so the constructor and both message replacements read the decrypted values.
 * Execution looks the name up through the user manager before deleting, so a name that is not
 * cached gets its own message and no delete.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.UserManagerImpl;
import net.caltano.nullcordx.api.database.CachedUserData;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleCachedRemoveCommand extends CommandNodeBungee {

    // Encrypted string table, decrypted once on class load
    public static final String[] cachedRemoveStrings = decryptStrings(new String[] {("")
, ("")});

    public ConsoleCachedRemoveCommand(CommandNodeBungee root) {
        super(root, cachedRemoveStrings[0]);
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_CACHED_REMOVE_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Any argument count other than exactly one shows the help text and does nothing else.
        if (args.length != 1) {
            sendCurrentHelp(sender);
            return;
        }

        String name = args[0];

        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        UserManagerImpl userManager = nullCordX.getUserManager();
        CachedUserData cachedUserData = userManager.getCachedUser(name);

        if (cachedUserData == null) {
            // Entry 1 is the substring in the message template that gets replaced by the typed
            // name.
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.USER_IS_NOT_CACHED.replace(cachedRemoveStrings[1], name));
            return;
        }

        userManager.deleteCachedUser(name);
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.USER_DELETED_FROM_CACHE.replace(cachedRemoveStrings[1], name));
    }

    @Override
    public Collection<String> onSuggest(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        Set<String> matches = new HashSet<String>();
        // Matching is a case-insensitive prefix test. For example, "st" matches "Steve", and the
        // set keeps the original casing.
        String search = args[0].toLowerCase();

        for (ProxiedPlayer player : BungeeCord.getInstance().getPlayers()) {
            if (player.getName().toLowerCase().startsWith(search)) {
                matches.add(player.getName());
            }
        }

        return matches;
    }

    public static String decryptString(String str) throws Exception {
        SecretKey key;
        Cipher cipher;

        String deskey = "";

        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so bytes stored in a String
        // come back unchanged.
        byte[] keyBytes = deskey.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        key = factory.generateSecret(new DESedeKeySpec(keyBytes));

        // With no mode or padding named, the provider's defaults apply, and they must match the
        // ones used to encrypt.
        cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] decryptedBytes = cipher.doFinal(str.getBytes("ISO-8859-1"));
        String decryptedText = new String(decryptedBytes, "UTF8");

        return decryptedText;
    }

    public static String[] decryptStrings(String[] strs) {
        for (int i = 0; i < strs.length; i++) {
            try {
                strs[i] = ConsoleCachedRemoveCommand.decryptString(strs[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return strs;
    }

}
