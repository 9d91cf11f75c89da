/*
 * Immutable value for one captcha character: the char, a BitSet, and a width and height. Lombok's
 * @Value supplies the accessors and equality. The hand-written toString joins the fields with five
 * fragments that are decrypted once, when the class is first initialised.
 */
package net.caltano.nullcordx.antibot.captcha;

import java.util.BitSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import lombok.Value;

@Value
public class RenderedGlyph
{

    char glyph;

    BitSet data;


    int width;


    int height;

    public static final String[] decryptedStrings = decryptStrings(new String[]{
            "",
            "",
            "",
            "",
            ""
    });

    public String toString(){
        // A null BitSet is appended as the text null instead of throwing; fragments 0 to 4 are
        // needed, in that order.
        return decryptedStrings[0] + glyph + decryptedStrings[1] + (data == null ? null : data.toString()) + decryptedStrings[2] + width + decryptedStrings[3] + height + decryptedStrings[4];
    }

    /**
     * Each char of the input becomes one byte under ISO-8859-1, so only code points 0 to 255 carry
     * through. The DESede key is built from the key string's bytes in the same way, and the
     * decrypted bytes are read back as UTF-8. Any failure is thrown to the caller.
     */
    public static String decryptString(String string) throws Exception {
        final String encryptionKey = "";
        byte[] codedtext = string.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(encryptionKey .getBytes("ISO-8859-1")));
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(codedtext);
        String decryptedString = new String(decrypted, "UTF8");
        return decryptedString;
    }

    public static String[] decryptStrings(String[] strings){
        for (int i = 0; i < strings.length; i++) {
            try {
                strings[i] = decryptString(strings[i]);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return strings;
    }

}
