/*
 * Console subcommand that adds one player name to the proxy whitelist through the user manager,
 * and suggests online player names while the argument is typed. Its labels are decrypted at class
 * load with Triple DES. The first label names this node, and the second is the placeholder
 * replaced by the player name in both reply messages. Execution looks up the existing whitelist
 * entry before adding, so a name already present is reported and not added again.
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
import net.caltano.nullcordx.api.database.WhitelistedUserData;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;

public class ConsoleWhiteListAddCommand extends CommandNodeBungee {

    /**
     * Decrypted in the static initializer before the constructor uses the first entry; entries
     * that fail keep their given value.
     */
    public static final String[] commandLabels = decryptStrings(new String[]{"",
            ""});

    public ConsoleWhiteListAddCommand(CommandNodeBungee parentNode) {
        super(parentNode, commandLabels[0]);
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender executorImpl) {
        return Collections.singletonList(getMessagesSettings(executorImpl).MESSAGES.
                NULLCORDX.CONSOLE_WHITELIST_ADD_DESCRIPTION);
    }

    @Override
    public void onExecute(CommandSender executorImpl, String[] args) {
        // Exactly one argument, the player name, is accepted; zero or several arguments print help
        // instead.
        if (args.length != 1) {
            sendCurrentHelp(executorImpl);
            return;
        }

        // The name is used as typed; nothing here checks that such a player is online or exists.
        String player = args[0];
        NullCordXImpl nullcord = BungeeCord.getInstance().getNullCordX();

        // A non-null entry means the name is already whitelisted; the add below runs only when
        // this lookup returns null.
        WhitelistedUserData whitelisted = nullcord.getUserManager().getWhitelistedUser(player);
        if (whitelisted != null) {
            executorImpl.sendMessage(getMessagesSettings(executorImpl).MESSAGES.
                    NULLCORDX.ALREADY_WHITELISTED
                    .replace(commandLabels[1], player));
            return;
        }

        nullcord.getUserManager().addPlayerToWhitelist(player);
        executorImpl.sendMessage(getMessagesSettings(executorImpl).MESSAGES.
                NULLCORDX.WHITELIST_ADDED
                .replace(commandLabels[1], player));
    }

    @Override
    public Collection<String> onSuggest(CommandSender executor, String[] args) {
        // Suggestions are offered only while the first argument is typed; any other position gets
        // an empty list.
        if (args.length != 1) {
            return Collections.emptyList();
        }

        // A set is used, so a name that matches appears only once in the suggestions.
        Set<String> tabList = new HashSet<>();
        // Matching is a case-insensitive prefix test: typing "bui" matches an online "Builder42",
        // and the suggestion keeps the player's original casing.
        String toComplete = args[0].toLowerCase();
        for (ProxiedPlayer player : BungeeCord.getInstance().getPlayers()) {
            String playerName = player.getName();

            if (playerName.toLowerCase().startsWith(toComplete)) {
                tabList.add(playerName);
            }
        }

        return tabList;
    }

    /**
     * Same scheme as the toggle command: ISO-8859-1 key and ciphertext bytes, default DESede
     * cipher, UTF-8 result; failures are thrown to the caller.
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
     * Works in place and returns the same array; a failing entry is logged and left unchanged
     * while later entries are still tried.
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
