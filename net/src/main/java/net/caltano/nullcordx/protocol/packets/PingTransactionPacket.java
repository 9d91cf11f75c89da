/*
 * Writes a ping-transaction packet holding an integer id, with the byte layout chosen by protocol
 * version; passing it to a packet handler is rejected. Its text form uses a static string table
 * decrypted with DESede when the class loads.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@NoArgsConstructor
public class PingTransactionPacket extends DefinedPacket {
    private int id;

    @Override
    public void write(ByteBuf byteBuf, ProtocolConstants.Direction direction, int protocolVersion) {
        // Before 1.17 the id is sent as a short, so only its low 16 bits go out, between a zero
        // byte and a false flag; from 1.17 it is a four-byte int.
        if (protocolVersion < ProtocolConstants.MINECRAFT_1_17) {
            byteBuf.writeByte(0);
            byteBuf.writeShort(id);
            byteBuf.writeBoolean(false);
        } else
            byteBuf.writeInt(id);
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return STRINGS[0] + getId() + STRINGS[1];
    }

	/**
	 * Filled when the class loads, so toString reads the entries as decryptStrings left them.
	 */
	public static final String[] STRINGS = decryptStrings(new String[]{"", ""});

	public static String decryptString(String input) throws Exception {
	String desKey = "";
        // create a binary key from desKey
        byte[] keyBytes = desKey.getBytes("ISO-8859-1");
        // do the decryption with that key
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = keyFactory.generateSecret(new DESedeKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The input text becomes bytes through ISO-8859-1, and the decrypted bytes are read back
        // as UTF-8.
        byte[] encrypedPwdBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
        // create a string from the decrypted bytes and return this string
        String decrypedPwd = new String(encrypedPwdBytes, "UTF8");
        return decrypedPwd;
    }

	public static String[] decryptStrings(String[] input) {
        for (int i = 0; i < input.length; i++) {
        try {
            // If an entry fails to decrypt, it keeps its original value, since the same array is
            // changed in place and returned.
            input[i] = decryptString(input[i]);
        } catch (Exception ex) {
            ex.printStackTrace();
        	}
        }
        return input;
    }

}
