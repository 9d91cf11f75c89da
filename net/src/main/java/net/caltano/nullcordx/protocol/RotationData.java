/*
 * Item-frame rotation as a metadata value. writeMetadata picks the wire form from the protocol
 * number: a VarInt above 47 and a single byte at 47 or below. toString places the rotation between
 * the first two entries of the string table, which decryptStrings fills when the class loads.
 */
package net.caltano.nullcordx.protocol;

import io.netty.buffer.ByteBuf;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.protocol.DefinedPacket;

public class RotationData implements Metadata{

    public static final String[] strings = decryptStrings(new String[] {
            //protocol/RotationData
            "", "",
    });


    private final ProtocolItemFrameRotationType rotation;

    @Override
    public void writeMetadata(ByteBuf buf, int protocol){
        // Values 0 to 127 give the same single byte either way; for example, rotation 3 writes
        // 0x03 in both branches.
        if (protocol > 47){
            DefinedPacket.writeVarInt(rotation.getRotation(), buf);
        } else {
            buf.writeByte(rotation.getRotation());
        }
    }

    /**
     * A null rotation is accepted here but makes writeMetadata throw at getRotation.
     */
    public RotationData(ProtocolItemFrameRotationType rotationType){
        this.rotation = rotationType;
    }

    @Override
    public String toString() {
      return strings[0] + rotation + strings[1];
    }
    
	/**
	 * Each character becomes one byte via ISO-8859-1; the bytes are decrypted with DESede and
	 * decoded as UTF-8. Failures propagate.
	 */
	public static String decryptString(String strCyp) throws Exception {
		String keyStr = "";
		byte[] byteKey = keyStr.getBytes("ISO-8859-1");
		SecretKeyFactory f = SecretKeyFactory.getInstance("DESede");
		SecretKey key = f.generateSecret(new DESedeKeySpec(byteKey));
		Cipher desCipher = Cipher.getInstance("DESede");
		desCipher.init(Cipher.DECRYPT_MODE, key);
		byte[] byteC = strCyp.getBytes("ISO-8859-1");
		byte[] byteP = desCipher.doFinal(byteC);
		String strP = new String(byteP,"UTF8");
		return strP;
	}
	
	
    /**
     * Replaces entries in place, and the caller gets the same array back; an entry that throws
     * stays unchanged.
     */
    public static String[] decryptStrings(String[] array) {
    	for (int i = 0; i < array.length; i++) {
    		try {
    			array[i] = decryptString(array[i]);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	return array;
    }
}
