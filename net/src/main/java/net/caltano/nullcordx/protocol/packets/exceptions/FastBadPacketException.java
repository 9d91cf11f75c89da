/*
 * Protocol-layer BadPacketException that records no cause and no stack trace, which makes creating
 * and throwing it cheap. A static helper pair turns an array of DESede ciphertext strings into
 * plaintext in place, once, when the class loads.
 */
package net.caltano.nullcordx.protocol.packets.exceptions;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.protocol.BadPacketException;

public class FastBadPacketException extends BadPacketException {

    /**
     * decryptAll fills this array in place during class initialization; with an empty literal the
     * loop runs zero times and the same empty array is kept.
     */
    public static final String[] messageParts = decryptAll(new String[]{
    });

    public FastBadPacketException(String message) {
        super(message);
    }

    /**
     * Returns this without storing the cause, so getCause stays null.
     */
    @Override
    public Throwable initCause(Throwable cause) {
        return this;
    }

    /**
     * The Throwable constructor calls this, so returning without walking the stack leaves the
     * trace empty.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

    public static String decryptString(String input) throws Exception {
        String deskey = "";

        byte[] keyBytes = deskey.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));

        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(2, key);
        byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));

        String decryptedText = new String(decryptedBytes, "UTF8");

        return decryptedText;
    }

    public static String[] decryptAll(String[] input) {
        for (int i = 0; i < input.length; i++) {
            try {
                // Overwrites the caller's slot; if decryption throws, that slot keeps its original
                // text, the trace is printed and the loop goes on.
                input[i] = decryptString(input[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return input;
    }

}
