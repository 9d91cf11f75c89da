/*
 * Supplies an ExternalDatabase variant whose name, driver URL and upsert text pieces come from one
 * static table of strings that are decrypted with Triple DES when the class loads. The constructor
 * only forwards the connection and pool settings to the superclass. getName, getDriverUrl and
 * upsertFromValues each read fixed table indices, so the order of the six entries matters.
 */
package net.caltano.nullcordx.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DatabaseMySQL extends ExternalDatabase {
  /**
   * The table is filled once at class load, before any instance exists, and every instance shares
   * it.
   */
  public static final String[] decodedStrings = decryptStrings(new String[] { "",
      "",
      "", "", "",
      "" });

  public DatabaseMySQL(String url, int port, String database, String userName, String password,
      List<String> parameters, int poolSize, int connectionTimeout) {
    super(url, port, database, userName, password, parameters, poolSize, connectionTimeout);
  }

  @Override
  public String getName() {
    return decodedStrings[0];
  }

  @Override
  public String upsertFromValues(String key, LinkedHashMap<String, String> values) {
    // Entry 1 starts the text, and each pair adds key, entry 2, value, entry 3, with entry 4
    // between pairs. For three pairs, start runs 1, 2, 3, so the separator follows only the first
    // two. An empty map yields entry 1 alone.
    StringBuilder sb = new StringBuilder(decodedStrings[1]);
    int start = 1;
    int max = values.size();

    for (Map.Entry<String, String> entry : values.entrySet()) {
      sb.append(entry.getKey()).append(decodedStrings[2]).append(entry.getValue())
          .append(decodedStrings[3]);

      if (start != max) {
        sb.append(decodedStrings[4]);
      }
      start++;
    }

    return sb.toString();
  }

  @Override
  protected String getDriverUrl() {
    return decodedStrings[5];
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
        // Results are written back into the caller's array. A failed entry keeps its stored text
        // and the loop continues.
        input[i] = decryptString(input[i]);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return input;
  }
}
