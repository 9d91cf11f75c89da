/*
 * Supplies an ExternalDatabase variant whose name and driver URL are entries 0 and 1 of a
 * two-string table decrypted with Triple DES at class load. The constructor just forwards the
 * connection and pool settings to the superclass.
 */
package net.caltano.nullcordx.database;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DatabasePostgreSQL extends ExternalDatabase {
    public static final String[] decodedStrings = decryptStrings(new String[] { "", "" });

    public DatabasePostgreSQL(String url, int port, String database, String userName, String password,
            List<String> parameters, int poolSize, int connectionTimeout) {
        super(url, port, database, userName, password, parameters, poolSize, connectionTimeout);
    }

    @Override
    public String getName() {
        return decodedStrings[0];
    }

    @Override
    protected String getDriverUrl() {
        return decodedStrings[1];
    }

    public static String decryptString(String input) throws Exception {
        String deskey = "";
        // Get the secret key
        byte[] keyBytes = deskey.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));

        // Decrypt the text
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
        String decryptedText = new String(decryptedBytes, "UTF8");

        return decryptedText;
    }

    public static String[] decryptStrings(String[] input) {
        for (int i = 0; i < input.length; i++) {
            try {
                // This replaces entries in the caller's array. On failure it only prints the stack
                // trace, leaves that entry as stored, and moves on.
                input[i] = decryptString(input[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return input;
    }
}
