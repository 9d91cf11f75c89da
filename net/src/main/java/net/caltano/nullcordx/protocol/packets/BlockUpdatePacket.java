/*
 * An outbound packet that places a block type at a position. write serializes the position in the
 * version's format, then the block's id for that version as a VarInt. handle always throws, so the
 * packet cannot be dispatched to a handler. Lombok builds equals and hashCode from position and
 * type only, skipping the superclass. toString uses the string table that decryptStrings fills
 * when the class loads.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolBlockType;
import net.caltano.nullcordx.protocol.ProtocolPosition;

@EqualsAndHashCode(callSuper = false)
public class BlockUpdatePacket extends DefinedPacket {

	public static final String[] strings = decryptStrings(new String[] {
	    //protocol/packets/BlockUpdatePacket
		"","",
		"",
    });
	
    private @Getter @Setter ProtocolPosition position;
    private @Getter @Setter ProtocolBlockType type;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        // Position must come before the block id; both use the same version number.
        position.write(buf, version);
        writeVarInt(type.getIdByProtocol(version), buf);
    }
    
    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        // Incoming handling is not supported; any dispatch ends in this exception.
        throw new UnsupportedOperationException();
    }
    
	@Override
	public String toString() {
		return strings[0] +this.getPosition()+ strings[1]+this.getType()+ strings[2];
	}

    /**
     * Leaves position and type null; both setters must run before write, or it throws a
     * NullPointerException.
     */
    public BlockUpdatePacket() {
    	
    }

    public BlockUpdatePacket(ProtocolPosition position, ProtocolBlockType type) {

        this.position = position;
        this.type = type;
    }
    

	/**
	 * Turns one entry into ISO-8859-1 bytes, decrypts them with DESede and reads them as UTF-8;
	 * exceptions propagate.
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
     * Processes the array in place and returns it; an entry that fails keeps its value and its
     * stack trace is printed.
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
