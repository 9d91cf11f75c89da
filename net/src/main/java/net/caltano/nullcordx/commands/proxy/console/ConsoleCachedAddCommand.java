/*
 * Adds a username-to-address entry to the proxy's user cache from a console command, rejecting
 * names that are already cached and addresses that fail to parse, and suggests online player names
 * for the first argument. Its string constants are decrypted with Triple DES once, when the class
 * initializes, and both the parent constructor and the message placeholders read from that shared
 * array.
 */
package net.caltano.nullcordx.commands.proxy.console;

import java.net.InetAddress;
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
import net.caltano.nullcordx.utils.InetSocketUtil;

public class ConsoleCachedAddCommand extends CommandNodeBungee {
    /**
     * This runs during class initialization, so the array is filled before any constructor or
     * execute call reads it; decryptAll writes into the array it receives and returns that same
     * array.
     */
    public static final String[] strings = decryptAll(new String[] {"",""});
    public ConsoleCachedAddCommand(CommandNodeBungee root) {
        super(root, strings[0]);
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_CACHED_ADD_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // The command takes exactly two arguments, the name and then the address; any other count,
        // including none, shows help instead.
        if (args.length != 2) {
            sendCurrentHelp(sender);
            return;
        }

        String name = args[0];

        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        UserManagerImpl userManager = nullCordX.getUserManager();

        // The name is checked before the address is parsed, so an already cached name is reported
        // even when the address is also invalid.
        CachedUserData cachedUserData = userManager.getCachedUser(name);
        if (cachedUserData != null) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.USERNAME_ALREADY_CACHED.replace(
                    strings[1],
                    name
            ));
            return;
        }

        String address = args[1];
        // A null result is treated as an invalid address, and nothing is saved.
        InetAddress inetAddress = InetSocketUtil.getAddressSafe(address);
        if (inetAddress == null) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.INVALID_IP_ADDRESS);
            return;
        }

        userManager.saveCachedUser(name, inetAddress, true);
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.SUCCESSFULLY_ADDED_CACHE.replace(
                strings[1],
                name
        ));
    }

    @Override
    public Collection<String> onSuggest(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        } else {
            // A set collapses duplicate names. Matching is a case-insensitive prefix test, and the
            // names are returned in their original case, so "ste" matches "Steve".
            Set<String> matches = new HashSet<>();
            String search = args[0].toLowerCase();
            for (ProxiedPlayer id : BungeeCord.getInstance().getPlayers()) {
                if (id.getName().toLowerCase().startsWith(search)) { // Проверка на наличие совпадений
                    matches.add(id.getName());
                }
            }
            return matches;
        }
    }
    
      /**
       * The ciphertext is turned into bytes as ISO-8859-1, one byte per char, and decrypted with
       * the provider's default DESede mode and padding. The clear bytes are read as UTF-8, and any
       * failure is thrown to the caller.
       */
      public static String decrypt(String message) throws Exception {
        final String deskey = "";

        final byte[] keyBytes = deskey.getBytes("ISO-8859-1");
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        final SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));

        final Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);

        final byte[] encipheredBytes = message.getBytes("ISO-8859-1");
        final byte[] clearBytes = cipher.doFinal(encipheredBytes);

        String clear = new String(clearBytes, "UTF8");

        return clear;
    }

    /**
     * Each element is replaced in place. If one fails, its stack trace is printed, that element
     * keeps its encrypted value, and the loop moves on.
     */
    public static String[] decryptAll(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            try {
                strings[i] = decrypt(strings[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return strings;
    }
}
