/*
 * Immutable count and time pair with value equality. Its toString wraps the two numbers in three
 * labels decrypted with Triple DES at class initialisation.
 */
package net.caltano.nullcordx.antibot.checklimiter;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import lombok.Value;

@Value
public class ProgressionData {
    /**
     * Decrypted in place once; an entry that fails to decrypt keeps its input, and a stack trace
     * is printed.
     */
    public static final String[] toStringLabels = decryptDesStrings(new String[] { "", "", "" });
    int count;

    int time;

    /**
     * Equality compares both ints, and the hash is 59 * (59 + count) + time. For example, count 3
     * and time 5 give 62 * 59 + 5 = 3663. The decrypt helpers work as in AddressLimit.
     */
    public ProgressionData(int count, int time) {
        this.count = count;
        this.time = time;
    } public int getCount() { return this.count; } public int getTime() { return this.time; } @Override public boolean equals(Object o) { if (o == this) return true;  if (!(o instanceof ProgressionData)) return false;  ProgressionData other = (ProgressionData)o; if (getCount() != other.getCount()) return false;  return (getTime() == other.getTime()); } @Override public int hashCode() { int PRIME = 59; int result = 1; result = result * 59 + getCount(); return result * 59 + getTime(); } @Override public String toString() { return toStringLabels[0] + getCount() + toStringLabels[1] + getTime() + toStringLabels[2]; } public static String decryptDesString(String input) throws Exception { String deskey = ""; byte[] rawKeyData = deskey.getBytes("ISO-8859-1"); DESedeKeySpec dks = new DESedeKeySpec(rawKeyData); SecretKeyFactory key_factory = SecretKeyFactory.getInstance("DESede"); SecretKey key = key_factory.generateSecret(dks); Cipher cph = Cipher.getInstance("DESede"); cph.init(2, key); byte[] pde = input.getBytes("ISO-8859-1"); byte[] clearText = cph.doFinal(pde); String clear = new String(clearText, "UTF8"); return clear; } public static String[] decryptDesStrings(String[] toools) { for (int i = 0; i < toools.length; i++) { try { toools[i] = decryptDesString(toools[i]); } catch (Exception ex) { ex.printStackTrace(); }  }  return toools; } }
