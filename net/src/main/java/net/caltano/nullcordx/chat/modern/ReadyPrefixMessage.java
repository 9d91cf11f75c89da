/*
 * Immutable holder for a prefix string. equals and hashCode use only the prefix and treat null
 * safely. toString places the prefix between the two entries of a static string table, which is
 * filled at class load by the same in-place decryptAll routine.
 */
package net.caltano.nullcordx.chat.modern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class ReadyPrefixMessage {

    private final String prefix;
    /**
     * Read by toString at indexes 0 and 1, so it must keep at least two entries.
     */
    public static final String[] decryptedStrings = decryptAll(
            new String[] {
                    "",
                    ""
            });

    public ReadyPrefixMessage(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReadyPrefixMessage)) {
            return false;
        }
        ReadyPrefixMessage other = (ReadyPrefixMessage) o;
        Object thisPrefix = getPrefix();
        Object otherPrefix = other.getPrefix();
        // Two null prefixes compare equal; a null and a non-null prefix do not.
        if (thisPrefix == null ? otherPrefix != null : !thisPrefix.equals(otherPrefix)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object prefixValue = getPrefix();
        // A null prefix gives 1*59+43 = 102; otherwise the result is 59 plus the prefix's hash, so
        // equal objects always hash alike.
        result = result * 59 + (prefixValue == null ? 43 : prefixValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // String concatenation renders a null prefix as "null".
        return decryptedStrings[0] + getPrefix() + decryptedStrings[1];
    }

    public static String decryptString(String encryptedString) throws Exception {
        byte[] bytes = "".getBytes("ISO-8859-1");
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
        SecretKey deskey = keyfactory.generateSecret(new DESedeKeySpec(bytes));// 设置密钥
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, deskey);// 初始化为解密模式
        byte[] encryptedData = cipher.doFinal(encryptedString.getBytes("ISO-8859-1"));
        String string = new String(encryptedData, "UTF8");
        return string;
    }

    /**
     * Entries that fail to decrypt keep their input value after their stack trace is printed.
     */
    public static String[] decryptAll(String[] encryptedStrings) {
        for (int i = 0; i < encryptedStrings.length; i++) {
            try {
                encryptedStrings[i] = decryptString(encryptedStrings[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encryptedStrings;
    }
}
