/*
 * Implements a console subcommand that removes one player from the whitelist by name, and suggests
 * whitelisted names for tab completion. When the class loads, decryptStrings turns the static
 * string table into the command's name and a message placeholder. onExecute checks that exactly
 * one argument was given, looks the name up through the user manager, and then either reports that
 * it was not found or removes it and confirms.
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
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.database.WhitelistedUserData;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleWhiteListRemoveCommand extends CommandNodeBungee {
    /**
     * Built once during class initialization, before any constructor runs; index 0 is the command
     * name, and index 1 is the token that the player name replaces in both result messages.
     */
    public static final String[] decryptedStrings = decryptStrings(new String[]{
            "",
            ""
    });

    public ConsoleWhiteListRemoveCommand(CommandNodeBungee root) {
        super(root, decryptedStrings[0]);
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(getMessagesSettings(sender).MESSAGES.NULLCORDX.CONSOLE_WHITELIST_REMOVE_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Only a single player-name argument proceeds; zero or several arguments show help
        // instead.
        if (args.length != 1) {
            sendCurrentHelp(sender);
            return;
        }

        String name = args[0];
        NullCordXImpl nullCordX = BungeeCord.getInstance().getNullCordX();
        // The lookup comes first, so an unknown name gets the not-found message and
        // removePlayerFromWhitelist is only reached for a listed user.
        WhitelistedUserData whitelistedUserData = nullCordX.getUserManager().getWhitelistedUser(name);
        if (whitelistedUserData == null) {
            sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.WHITELIST_NOT_FOUND.replace(decryptedStrings[1], name));
            return;
        }

        nullCordX.getUserManager().removePlayerFromWhitelist(name);
        // The confirmation shows the name exactly as the sender typed it, not the stored spelling.
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.WHITELIST_REMOVED.replace(decryptedStrings[1], name));
    }

    @Override
    public Collection<String> onSuggest(CommandSender sender, String[] args) {
        if (args.length != 1) return Collections.emptyList();
        // The set collapses duplicate names; matching is a case-insensitive prefix test, but
        // results keep their stored case, so typing "ab" returns "Abby".
        Set<String> matches = new HashSet<>();
        String search = args[args.length - 1].toLowerCase();
        for (WhitelistedUserData player : BungeeCord.getInstance().getNullCordX().getUserManager().getAllWhitelistedPlayers()) {
            if (player.getName().toLowerCase().startsWith(search)) {
                matches.add(player.getName());
            }
        }
        return matches;
    }

    /**
     * Builds a Triple-DES key from the ISO-8859-1 bytes of the key string and maps each input char
     * to one byte the same way. It decodes the plaintext as UTF-8; any exception propagates to
     * decryptStrings.
     */
    public static String decryptString(String value) throws Exception {
        String secretKey = "";
        byte[] secretBytes = secretKey.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(secretBytes));
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = value.getBytes("ISO-8859-1");
        byte[] dataBytes = cipher.doFinal(data);
        String result = new String(dataBytes, "UTF8");
        return result;
    }

    // Decrypts each entry in place; an entry that fails is logged and left unchanged.
    public static String[] decryptStrings(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            try {
                strings[i] = decryptString(strings[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return strings;
    }
}
