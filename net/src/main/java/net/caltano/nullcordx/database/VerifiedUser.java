/*
 * Immutable value holder for a verified network user: a name, an IP string and two long timestamps
 * for the last check and the last join. equals and hashCode are both built from all four fields.
 * toString joins the fields with five label strings that are filled at class initialization by
 * running literal strings through decryptStrings and decryptString.
 */
package net.caltano.nullcordx.database;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * A verified user simple holds all the details for a verified user of the network
 */
public final class VerifiedUser {
    private final String name;
    private final String ip;
    private final long lastCheck;
    private final long lastJoin;

    /**
     * toString reads indexes 0 to 4, one label before each field and one after the last. An entry
     * whose decryption throws stays as its literal value.
     */
    public static final String[] toStringLabels = decryptStrings(new String[]{
            /* 0 */ "",
            /* 1 */ "",
            /* 2 */ "",
            /* 3 */ "",
            /* 4 */ ""
    });

    public VerifiedUser(String name, String ip, long lastCheck, long lastJoin) {
        this.name = name;
        this.ip = ip;
        this.lastCheck = lastCheck;
        this.lastJoin = lastJoin;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    public long getLastJoin() {
        return lastJoin;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof VerifiedUser)) return false;
        VerifiedUser other = (VerifiedUser) o;
        // Both timestamps are compared before the strings. name and ip are then compared
        // null-safely, so two null names or two null IPs are treated as equal.
        if (getLastCheck() != other.getLastCheck()) return false;
        if (getLastJoin() != other.getLastJoin()) return false;
        Object this$name = getName();
        Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        Object this$ip = getIp();
        Object other$ip = other.getIp();
        //noinspection RedundantIfStatement
        if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
        return true;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long $lastCheck = getLastCheck();
        // Each long is folded by xoring its upper and lower halves. Example: all timestamps 0 with
        // null name and ip gives 59, then 3481, then 3481*59+43 = 205422, then 205422*59+43 =
        // 12119941.
        result = result * 59 + (int) ($lastCheck >>> 32 ^ $lastCheck);
        long $lastJoin = getLastJoin();
        result = result * 59 + (int) ($lastJoin >>> 32 ^ $lastJoin);
        Object $name = getName();
        result = result * 59 + ($name == null ? 43 : $name.hashCode());
        Object $ip = getIp();
        result = result * 59 + ($ip == null ? 43 : $ip.hashCode());
        return result;
    }

    public String toString() {
        return toStringLabels[0] + getName() + toStringLabels[1] + getIp() + toStringLabels[2] + getLastCheck() + toStringLabels[3] + getLastJoin() + toStringLabels[4];
    }

    /**
     * Derives a triple-DES key from the ISO-8859-1 bytes of the key string and decrypts the
     * input's ISO-8859-1 bytes with the provider's default "DESede" mode and padding. It returns
     * the output decoded as UTF-8. Errors such as a bad key length or bad padding propagate as
     * exceptions.
     */
    public static String decryptString(String encrypted) throws Exception {
        String deskey = "";
        byte[] keyBytes = deskey.getBytes("ISO-8859-1");
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
        SecretKey key = skf.generateSecret(new DESedeKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] plainTextBytes = cipher.doFinal(encrypted.getBytes("ISO-8859-1"));
        String plainText = new String(plainTextBytes, "UTF8");
        return plainText;
    }

    /**
     * Mutates and returns the array it was given, replacing each element with the result of
     * decryptString.
     */
    public static String[] decryptStrings(String[] args) {

        for (int i = 0; i < args.length; i++) {
            try {
                args[i] = decryptString(args[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return args;
    }
}
