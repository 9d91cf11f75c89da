package net.caltano.nullcordx.dump;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class PluginInfo {
    public PluginInfo(String name, String version, String main, String authors) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = authors;
    }

    private final String name;
    private final String version;
    private final String main;
    private final String authors;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getAuthors() {
        return authors;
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
