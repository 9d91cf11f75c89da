/*
 * Keeps one pre-built packet per attempt, looked up by zero-based index and released together. It
 * also carries static helpers that decrypt strings with DESede, reading each input string as
 * ISO-8859-1 bytes and decoding the plaintext as UTF-8. Class loading fills the public
 * decryptedStrings array through these helpers.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.caltano.nullcordx.api.cache.ByteBufPacket;

public class CachedAttemptsMessages implements ByteBufPacket {

    /**
     * Holds the caller's list reference as given, so later changes to that list show through here.
     */
    private final List<ByteBufPacket> attemptsMessages;

    public static final String[] decryptedStrings;

    public CachedAttemptsMessages(List<ByteBufPacket> attemptsMessages){
        this.attemptsMessages = attemptsMessages;
    }

    @Override
    public ByteBuf getByteBufByProtocol(int protocolVersion) {
        return null;
    }

    @Override
    public void release() {
        // Releases in list order; an exception from one packet stops the remaining ones from being
        // released.
        for(ByteBufPacket packet : attemptsMessages){
            packet.release();
        }
    }

    public ByteBufPacket getAttemptMessage(int attempt){
        // With three messages, attempts 0 to 2 return a packet, while 3 or -1 return null; an
        // empty list returns null for every attempt.
        return attempt >= 0 && attempt <= attemptsMessages.size() - 1 ? attemptsMessages.get(attempt) : null;
    }

    public static String decryptString(String encryptedString) throws Exception {
        String decryptedString = "";

        String instance = "";
        String transformation = "DESede";
        String charset = "ISO-8859-1";

        // create key
        byte[] keyAsBytes = instance.getBytes(charset);
        DESedeKeySpec keySpec = new DESedeKeySpec(keyAsBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = keyFactory.generateSecret(keySpec);

        // decrypt string
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);

        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so ciphertext held in a
        // String comes back byte for byte.
        byte[] encryptedStringAsBytes = encryptedString.getBytes(charset);

        byte[] decryptedStringAsBytes = cipher.doFinal(encryptedStringAsBytes);

        // convert decrypted bytes to decrypted string
        decryptedString = new String(decryptedStringAsBytes, "UTF8");

        return decryptedString;
    }

    public static String[] decryptStrings(String[] encryptedStrings) {

        // The input array is not copied, so the caller's array is overwritten in place.
        String[] decryptedStrings = encryptedStrings;

        for (int i = 0; i < decryptedStrings.length; i++) {
            // A failed element keeps its original text while the loop moves on to the next.
            try {
                decryptedStrings[i] = decryptString(decryptedStrings[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return decryptedStrings;
    }

    static {
        String[] encryptedStrings = new String[0];

        // The array is empty, so the loop never runs and decryptedStrings ends up as an empty
        // array.
        decryptedStrings = decryptStrings(encryptedStrings);
    }
}
