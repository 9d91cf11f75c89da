/*
 * Immutable value holder for a whitelisted network user: a name and the time the user was added.
 * equals and hashCode use both fields. toString wraps the two fields in three labels that come
 * from running literal strings through decryptStrings when the class is initialized.
 */
package net.caltano.nullcordx.database;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * A whitelisted user simply holds all the details for a whitelisted user of the network
 */
public final class WhitelistedUser {
    private final String name;
    private final long timeAdded;

    /**
     * toString uses indexes 0 to 2, and an entry that fails to decrypt is left as its literal
     * value.
     */
    public static final String[] toStringLabels = decryptStrings(new String[]{
            /* 0 */ "",
            /* 1 */ "",
            /* 2 */ ""
    });

    public WhitelistedUser(String name, long timeAdded) {
        this.name = name;
        this.timeAdded = timeAdded;
    }

    public String getName() {
        return name;
    }

    public long getTimeAdded() {
        return timeAdded;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WhitelistedUser)) return false;
        WhitelistedUser other = (WhitelistedUser) o;
        // Compares the timestamp first, then the name null-safely, so two null names count as
        // equal.
        if (getTimeAdded() != other.getTimeAdded()) return false;
        Object this$name = getName();
        Object other$name = other.getName();
        //noinspection RedundantIfStatement
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        return true;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long $timeAdded = getTimeAdded();
        // Xors the high and low 32 bits of the timestamp. Example: timeAdded 4294967296 (2^32)
        // folds to 1, giving 59+1 = 60, and a null name then gives 60*59+43 = 3583.
        result = result * 59 + (int) ($timeAdded >>> 32 ^ $timeAdded);
        Object $name = getName();
        result = result * 59 + ($name == null ? 43 : $name.hashCode());
        return result;
    }

    public String toString() {
        return toStringLabels[0] + getName() + toStringLabels[1] + getTimeAdded() + toStringLabels[2];
    }

    /**
     * Turns the ISO-8859-1 bytes of the key string into a triple-DES key, decrypts the input's
     * ISO-8859-1 bytes with the default "DESede" transformation and decodes the output as UTF-8.
     * Failures are thrown, not handled here.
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
     * Decrypts each element in place and hands back the same array instance.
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
