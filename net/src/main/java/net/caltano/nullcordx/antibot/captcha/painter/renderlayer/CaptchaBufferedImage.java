/*
 * Holds a rendered captcha image together with the answer generator it belongs to, so both travel
 * as one object. Static helpers also run Triple-DES (DESede) decryption over strings, replacing
 * each array element with its plaintext.
 */
package net.caltano.nullcordx.antibot.captcha.painter.renderlayer;

import java.awt.image.BufferedImage;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.caltano.nullcordx.antibot.virtual.checks.answer.AbstractCaptchaAnswerGenerator;

public class CaptchaBufferedImage extends BufferedImage {

    /**
     * Built once at class load from a new zero-length array, so the loop in decryptStrings does no
     * work here.
     */
    public static final String[] STRINGS = decryptStrings(new String[0]);
    private AbstractCaptchaAnswerGenerator answer;

    public CaptchaBufferedImage(final int width, final int height, final int imageType, final AbstractCaptchaAnswerGenerator answer) {
        super(width, height, imageType);
        this.answer = answer;
    }

    public CaptchaBufferedImage(final int width, final int height, final int imageType) {
        // Leaves the answer null; getAnswer returns null until setAnswer is called.
        this(width, height, imageType, null);
    }

    public AbstractCaptchaAnswerGenerator getAnswer() {
        return this.answer;
    }

    public void setAnswer(final AbstractCaptchaAnswerGenerator answer) {
        this.answer = answer;
    }public static String decryptString(String input) throws Exception {
        final String desKey = "";

        final byte[] decodedKey = desKey.getBytes("ISO-8859-1");
        SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
        KeySpec ks = new DESedeKeySpec(decodedKey);
        SecretKey key = kf.generateSecret(ks);
        Cipher cis = Cipher.getInstance("DESede");
        cis.init(Cipher.DECRYPT_MODE, key);
        // ISO-8859-1 maps each char to exactly one byte, so the ciphertext bytes are recovered
        // one-to-one; the plaintext is then decoded as UTF-8.
        byte[] result = cis.doFinal(input.getBytes("ISO-8859-1"));
        String res = new String(result, "UTF8");
        return res;
    }
    public static String[] decryptStrings(String[] strings) {

        for (int i = 0; i < strings.length; i++) {
            try {
                // Overwrites the caller's array in place; the returned array is that same
                // instance.
                strings[i] = decryptString(strings[i]);
            } catch (Exception ex) {
                // A failed element keeps its original value and the loop continues with the next
                // one.
                ex.printStackTrace();
            }
        }

        return strings;
    }
}
