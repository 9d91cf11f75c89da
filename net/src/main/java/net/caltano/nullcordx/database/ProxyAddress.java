/*
 * Immutable value holder for a proxy address, its result string and the time it was added, with
 * equals and hashCode both based on all three fields. toString interleaves the fields with the
 * entries of toStringLabels, which are filled once at class initialization by passing literal
 * strings through decryptStrings, which in turn calls decryptString on each entry.
 */
package net.caltano.nullcordx.database;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * A proxy address simple holds all the details for a proxy address
 */
public final class ProxyAddress {

    private final String address;
    private final String result;
    private final long timeAdded;

    /**
     * Filled while the class is initialized. toString reads indexes 0 to 3, so the array must keep
     * at least four entries, and any entry that fails to decrypt keeps its literal value.
     */
    public static final String[] toStringLabels = decryptStrings(new String[]{
            /* 0 */ "",
            /* 1 */ "",
            /* 2 */ "",
            /* 3 */ ""
    });

    public ProxyAddress(String address, String result, long timeAdded) {
        this.address = address;
        this.result = result;
        this.timeAdded = timeAdded;
    }

    public String getAddress() {
        return address;
    }

    public String getResult() {
        return result;
    }

    public long getTimeAdded() {
        return timeAdded;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ProxyAddress)) return false;
        ProxyAddress other = (ProxyAddress) o;
        // The primitive timestamp is compared first. Both string fields then use a null-safe check
        // in which two nulls count as equal, which keeps equals in step with the fields hashCode
        // mixes in.
        if (getTimeAdded() != other.getTimeAdded()) return false;
        Object this$address = getAddress();
        Object other$address = other.getAddress();
        if (this$address == null ? other$address != null : !this$address.equals(other$address)) return false;
        Object this$result = getResult();
        Object other$result = other.getResult();
        //noinspection RedundantIfStatement
        if (this$result == null ? other$result != null : !this$result.equals(other$result)) return false;
        return true;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long $timeAdded = getTimeAdded();
        // Folds the long into an int by xoring its high and low 32 bits. Example: timeAdded 1 with
        // both strings null gives 1*59+1 = 60, then 60*59+43 = 3583, then 3583*59+43 = 211440.
        result = result * 59 + (int) ($timeAdded >>> 32 ^ $timeAdded);
        Object $address = getAddress();
        result = result * 59 + ($address == null ? 43 : $address.hashCode());
        Object $result = getResult();
        result = result * 59 + ($result == null ? 43 : $result.hashCode());
        return result;
    }

    public String toString() {
        return toStringLabels[0] + getAddress() + toStringLabels[1] + getResult() + toStringLabels[2] + getTimeAdded() + toStringLabels[3];
    }

    /**
     * Builds a triple-DES key from the ISO-8859-1 bytes of the key string and decrypts the
     * ISO-8859-1 bytes of the input with the provider's default mode and padding for "DESede". It
     * decodes the output as UTF-8. Any key, cipher or padding failure is thrown to the caller.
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
     * Works in place: each element is replaced by its decrypted form, and the same array object is
     * returned.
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
