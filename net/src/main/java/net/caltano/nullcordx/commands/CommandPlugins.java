/*
 * Registers a proxy command that replies with the number of loaded plugins and their names. Its
 * name, permission, alias and message texts are read by index from the static texts array, which
 * decryptAll fills once at class load by running each literal through decrypt.
 */
package net.caltano.nullcordx.commands;

import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

public class CommandPlugins extends Command {

    public CommandPlugins() {
        // Command takes name, permission, then aliases; texts is already filled because static
        // fields initialize before any constructor runs.
        super(texts[0], texts[1], texts[2]);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        sender.sendMessage(getPluginList(sender));
    }

    private BaseComponent[] getPluginList(CommandSender sender) {
        Collection<Plugin> plugins = BungeeCord.getInstance().getPluginManager().getPlugins();
        // The placeholder texts[4] in the translated header becomes texts[5] followed by the
        // plugin count, so with three plugins "3" is appended after texts[5].
        ComponentBuilder cb = new ComponentBuilder(ProxyServer.getInstance().getTranslationComponent(texts[3], sender.getLanguageType()).replace(texts[4], texts[5] + plugins.size()));
        boolean firstIteration = true;
        for (Plugin plugin : plugins) {
            // A white separator goes before every green name but the first, so plugins A, B, C
            // render as A, separator, B, separator, C.
            if (firstIteration) firstIteration = false;
            else cb.append(texts[6]).color(ChatColor.WHITE);
            cb.append(plugin.getDescription().getName()).color(ChatColor.GREEN);
        }
        return cb.create();
    }

    public static String decrypt(String input) throws Exception {
        final String desKey = "";
        final byte[] keyBytes = desKey.getBytes("ISO-8859-1");
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        final SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));
        final Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // ISO-8859-1 maps each char below 256 to exactly one byte; the plaintext bytes are then
        // read as UTF-8.
        byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
        String decryptedText = new String(decryptedBytes, "UTF8");
        return decryptedText;
    }

    // Entries that fail to decrypt are left unchanged
    public static String[] decryptAll(String[] input) {
        for(int i=0;i<input.length;i++){
            try {
                // Each entry is overwritten in place, so the caller's array itself is changed and
                // then returned.
                input[i] = decrypt(input[i]);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return input;
    }

    public static final String[] texts = decryptAll(new String[]{"" // 0
            ,"" // 1
            ,"" // 2
            ,"" // 3
            ,"" // 4
            ,"" // 5
            ,""});// 6

}
