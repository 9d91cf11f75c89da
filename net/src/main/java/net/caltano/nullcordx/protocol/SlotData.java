/*
 * Writes an item stack as a metadata slot in the layout that fits the client protocol. The item
 * id, count, data value and NBT tag are placed differently across protocol thresholds 393, 404 and
 * 764. toString joins the fields with four string-table entries, which decryptStrings fills when
 * the class loads.
 */
package net.caltano.nullcordx.protocol;

import io.netty.buffer.ByteBuf;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.protocol.DefinedPacket;

import se.llbit.nbt.Tag;

public class SlotData implements Metadata{

    public static final String[] strings = decryptStrings(new String[] {
            //protocol/SlotData
            "",
            "",
            "",
            "",
    });
	
	private final ProtocolItemType itemType;
	private final int count;
	private final int data;
	
	@Override
	public void writeMetadata(ByteBuf buf, int protocol){
	    // A null item type or an id of 0 or less for this protocol counts as an empty slot.
	    int id = itemType != null ? itemType.getIdByProtocol(protocol) : 0;
	    boolean present = id > 0;

	    // From 404 onward a presence boolean comes first and an empty slot writes nothing else;
	    // below 404 an empty slot is the short -1.
	    if (protocol >= 404) buf.writeBoolean(present);
	    if (!present && protocol < 404) buf.writeShort(-1);

        // Example at protocol 340 with id 1, count 5 and data 2: short 1, byte 5, short 2, byte 0.
        // At 404 the same item writes true, VarInt 1, byte 5, then any tag.
        if (present) {
            if (protocol < 404)
                buf.writeShort(id);
            else
                DefinedPacket.writeVarInt(id, buf);
            // Only the low 8 bits of count reach the wire.
            buf.writeByte(count);
            if (protocol < 393)
                buf.writeShort(data);
            // no nbt tag
            if (protocol < 393)
                buf.writeByte(0);
            else {
                // From 393 the data value no longer has its own field; it is passed to the item
                // type to build the tag, and a null tag writes nothing.
                Tag tag = itemType.getNbtTag(protocol, data);
                if (tag != null) {
                    // Protocol 764 and later use the nameless tag form; earlier versions pass the
                    // protocol to writeTag.
                    if (protocol >= 764)
                        DefinedPacket.writeNamelessTag(tag, buf);
                    else
                        DefinedPacket.writeTag(tag, buf, protocol);
                }
            }
        }
    }
	
	public SlotData(ProtocolItemType itemType, int count, int data) {
		this.itemType = itemType;
		this.count = count;
		this.data = data;
	}
	
    @Override
    public String toString() {
      return strings[0] + itemType + strings[1] + count + strings[2] + data + strings[3];
    }
    
    
	/**
	 * Decrypts one entry: ISO-8859-1 bytes, DESede, UTF-8. Failures are thrown.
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
     * Decrypts each entry in place; on an exception the entry stays as given.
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
