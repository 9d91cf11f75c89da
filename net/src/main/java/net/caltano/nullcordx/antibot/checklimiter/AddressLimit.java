/*
 * Holds per-address limiter state: a shared atomic counter, when and how often the address was
 * blocked, and the last name seen with a flag for a differing name. Its toString text is built
 * from seven labels that are decrypted with Triple DES once, at class initialisation.
 */
package net.caltano.nullcordx.antibot.checklimiter;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import lombok.Data;

/**
 * Lombok adds the setters and the getters for blockedCount, lastName and differentName that
 * equals, hashCode and toString call below.
 */
@Data
public class AddressLimit {
    /**
     * Each entry is replaced in place by its decrypted text; an entry whose decryption throws
     * keeps its input value.
     */
    public static final String[] toStringLabels = decryptDesStrings(new String[] {
            "", 
            "", 
            "", 
            "", 
            "", 
            "", 
            "" });
    private final InetAddress address;
    /**
     * The field is final and the counter is atomic, so callers update it concurrently through
     * getCount rather than replacing it.
     */
    private final AtomicInteger count = new AtomicInteger();
    private long blockedTime = 0L;
    private int blockedCount = 0;

    private String lastName;
    private boolean differentName = false;

    public void incrementBlockedCount() {
        this.blockedCount++;
    }

    /**
     * Only the address is given; count starts at 0, lastName is null and the other fields are zero
     * or false.
     */
    public AddressLimit(InetAddress address) { this.address = address; }

    /**
     * AtomicInteger does not override equals or hashCode, so two records are equal only when they
     * share one counter object. The hash changes whenever blockedTime, blockedCount, differentName
     * or lastName is set. decryptDesString reads the input as ISO-8859-1 bytes and decrypts them
     * with a DESede key built from the key string; mode 2 is Cipher.DECRYPT_MODE. It decodes the
     * result as UTF-8.
     */
    public InetAddress getAddress() { return this.address; } public AtomicInteger getCount() { return this.count; } public long getBlockedTime() { return this.blockedTime; } @Override public boolean equals(Object o) { if (o == this) return true;  if (!(o instanceof AddressLimit)) return false;  AddressLimit other = (AddressLimit)o; if (!other.canEqual(this)) return false;  if (getBlockedTime() != other.getBlockedTime()) return false;  if (getBlockedCount() != other.getBlockedCount()) return false;  if (isDifferentName() != other.isDifferentName()) return false;  Object this$address = getAddress(), other$address = other.getAddress(); if ((this$address == null) ? (other$address != null) : !this$address.equals(other$address)) return false;  Object this$count = getCount(), other$count = other.getCount(); if ((this$count == null) ? (other$count != null) : !this$count.equals(other$count)) return false;  Object this$lastName = getLastName(), other$lastName = other.getLastName(); return !((this$lastName == null) ? (other$lastName != null) : !this$lastName.equals(other$lastName)); } protected boolean canEqual(Object other) { return other instanceof AddressLimit; } @Override public int hashCode() { int PRIME = 59; int result = 1; long $blockedTime = getBlockedTime(); result = result * 59 + (int)($blockedTime >>> 32L ^ $blockedTime); result = result * 59 + getBlockedCount(); result = result * 59 + (isDifferentName() ? 79 : 97); Object $address = getAddress(); result = result * 59 + (($address == null) ? 43 : $address.hashCode()); Object $count = getCount(); result = result * 59 + (($count == null) ? 43 : $count.hashCode()); Object $lastName = getLastName(); return result * 59 + (($lastName == null) ? 43 : $lastName.hashCode()); } @Override public String toString() { return toStringLabels[0] + getAddress() + toStringLabels[1] + getCount() + toStringLabels[2] + getBlockedTime() + toStringLabels[3] + getBlockedCount() + toStringLabels[4] + getLastName() + toStringLabels[5] + isDifferentName() + toStringLabels[6]; } public static String decryptDesString(String input) throws Exception { String deskey = ""; byte[] rawKeyData = deskey.getBytes("ISO-8859-1"); DESedeKeySpec dks = new DESedeKeySpec(rawKeyData); SecretKeyFactory key_factory = SecretKeyFactory.getInstance("DESede"); SecretKey key = key_factory.generateSecret(dks); Cipher cph = Cipher.getInstance("DESede"); cph.init(2, key); byte[] pde = input.getBytes("ISO-8859-1"); byte[] clearText = cph.doFinal(pde); String clear = new String(clearText, "UTF8"); return clear; } public static String[] decryptDesStrings(String[] toools) { for (int i = 0; i < toools.length; i++) { try { toools[i] = decryptDesString(toools[i]); } catch (Exception ex) { ex.printStackTrace(); }  }  return toools; } }
