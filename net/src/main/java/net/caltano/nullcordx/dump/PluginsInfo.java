package net.caltano.nullcordx.dump;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

public class PluginsInfo {
    private final List<PluginInfo> plugins;

    public PluginsInfo() {
        List<PluginInfo> plugins = new ArrayList<>();
        for (Plugin plugin : ProxyServer.getInstance().getPluginManager().getPlugins()) {
            PluginDescription pluginDescription = plugin.getDescription();
            plugins.add(new PluginInfo(pluginDescription.getName(), pluginDescription.getVersion(), pluginDescription.getMain(), pluginDescription.getAuthor()));
        }
        this.plugins = plugins;
    }

    public List<PluginInfo> getPlugins() {
        return plugins;
    }

    public static final String[] decryptedStrings = decryptStrings(new String[0]);

    // Decrypts a DESede-encrypted string stored as ISO-8859-1 bytes.
    public static String decryptString(String input) throws Exception {
        String desKey = "";
        byte[] keyBytes = desKey.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(2, key);
        byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
        String decryptedText = new String(decryptedBytes, "UTF8");
        return decryptedText;
    }

    // Decrypts every entry in place; entries that fail to decrypt are left unchanged.
    public static String[] decryptStrings(String[] input) {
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
