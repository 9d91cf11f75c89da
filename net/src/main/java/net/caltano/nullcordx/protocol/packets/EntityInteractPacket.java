/*
 * Holds one entity-interaction packet decoded from a ByteBuf. read fills the fields in wire order,
 * and which optional fields are present depends on the interaction type and the protocol version.
 * handle passes the packet to the handler's overload for this type. A static initializer runs
 * decryptAll once at class load over an array of labels, and toString interleaves those labels
 * with the field values.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

public class EntityInteractPacket
  extends DefinedPacket
{
  private int entityId;
  private int type;
  private float x;
  private float y;
  private float z;
  private int hand;
  private boolean sneaking;
  /**
   * Shared by every instance and filled in place by decryptAll, so an entry that fails to decrypt
   * keeps the text it was stored with.
   */
  public static final String[] decryptedStrings;
  
  static
  {
    String[] tmpDecryptedStrings = { "", "", "", "", "", "", "", "" };
    









    decryptedStrings = decryptAll(tmpDecryptedStrings);
  }
  
  @Override
  public void read(ByteBuf buf, ProtocolConstants.Direction direction, int version)
  {
    // Fields are read strictly in wire order, so skipping or reordering a read shifts every later
    // field; for example, version 47 with type 2 reads entityId, type, x, y and z, and leaves hand
    // at 0 and sneaking false.
    this.entityId = readVarInt(buf);
    this.type = readVarInt(buf);
    if (this.type == 2)
    {
      this.x = buf.readFloat();
      this.y = buf.readFloat();
      this.z = buf.readFloat();
    }
    // Hand is present only above version 47 and only for types 0 and 2; with type 1 at version 754
    // the read goes straight from type to sneaking.
    if ((version > 47) && ((this.type == 2) || (this.type == 0))) {
      this.hand = readVarInt(buf);
    }
    if (version > 578) {
      this.sneaking = buf.readBoolean();
    }
  }
  
  /**
   * Double dispatch: overload resolution picks the handler's method that takes an
   * EntityInteractPacket.
   */
  @Override
  public void handle(AbstractPacketHandler handler)
    throws Exception
  {
    handler.handle(this);
  }
  
  public int getEntityId()
  {
    return this.entityId;
  }
  
  public int getType()
  {
    return this.type;
  }
  
  public float getX()
  {
    return this.x;
  }
  
  public float getY()
  {
    return this.y;
  }
  
  public float getZ()
  {
    return this.z;
  }
  
  public int getHand()
  {
    return this.hand;
  }
  
  public boolean isSneaking()
  {
    return this.sneaking;
  }
  
  public void setEntityId(int entityId)
  {
    this.entityId = entityId;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public void setX(float x)
  {
    this.x = x;
  }
  
  public void setY(float y)
  {
    this.y = y;
  }
  
  public void setZ(float z)
  {
    this.z = z;
  }
  
  public void setHand(int hand)
  {
    this.hand = hand;
  }
  
  public void setSneaking(boolean sneaking)
  {
    this.sneaking = sneaking;
  }
  
  @Override
  public String toString()
  {
    // Needs decryptedStrings to hold at least eight entries, indexes 0 to 7, placed around the
    // seven field values.
    return decryptedStrings[0] + getEntityId() + decryptedStrings[1] + getType() + decryptedStrings[2] + getX() + decryptedStrings[3] + getY() + decryptedStrings[4] + getZ() + decryptedStrings[5] + getHand() + decryptedStrings[6] + isSneaking() + decryptedStrings[7];
  }
  
  public EntityInteractPacket() {}
  
  public EntityInteractPacket(int entityId, int type, float x, float y, float z, int hand, boolean sneaking)
  {
    this.entityId = entityId;this.type = type;this.x = x;this.y = y;this.z = z;this.hand = hand;this.sneaking = sneaking;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == this) {
      return true;
    }
    if (!(o instanceof EntityInteractPacket)) {
      return false;
    }
    EntityInteractPacket other = (EntityInteractPacket)o;
    // The other object is asked through canEqual, so a subclass that overrides it can refuse
    // equality from both sides and equals stays symmetric.
    if (!other.canEqual(this)) {
      return false;
    }
    if (getEntityId() != other.getEntityId()) {
      return false;
    }
    if (getType() != other.getType()) {
      return false;
    }
    // Float.compare, unlike ==, treats NaN as equal to itself and 0.0 as different from -0.0,
    // which matches floatToIntBits in hashCode so equal packets hash alike.
    if (Float.compare(getX(), other.getX()) != 0) {
      return false;
    }
    if (Float.compare(getY(), other.getY()) != 0) {
      return false;
    }
    if (Float.compare(getZ(), other.getZ()) != 0) {
      return false;
    }
    if (getHand() != other.getHand()) {
      return false;
    }
    return isSneaking() == other.isSneaking();
  }
  
  protected boolean canEqual(Object other)
  {
    return other instanceof EntityInteractPacket;
  }
  
  @Override
  public int hashCode()
  {
    // Folds each field into a running total that is multiplied by 59 at each step, letting int
    // overflow wrap; the boolean adds 79 for true and 97 for false. Starting from 1, entityId 1
    // gives 60, and type 0 then gives 3540.
    int PRIME = 59;int result = 1;result = result * 59 + getEntityId();result = result * 59 + getType();result = result * 59 + Float.floatToIntBits(getX());result = result * 59 + Float.floatToIntBits(getY());result = result * 59 + Float.floatToIntBits(getZ());result = result * 59 + getHand();result = result * 59 + (isSneaking() ? 79 : 97);return result;
  }
  
  // Decrypts a DESede-encrypted string stored as ISO-8859-1 bytes
  public static String decryptString(String codedText)
    throws Exception
  {
    // Builds a DESede key from codedKey's ISO-8859-1 bytes and initializes the cipher with mode 2,
    // which is Cipher.DECRYPT_MODE; ISO-8859-1 maps each char to exactly one byte, so the
    // ciphertext bytes pass through a String unchanged.
    String codedKey = "";byte[] bts = codedKey.getBytes("ISO-8859-1");
    SecretKeyFactory desCipher = SecretKeyFactory.getInstance("DESede");
    SecretKey sk = desCipher.generateSecret(new DESedeKeySpec(bts));
    Cipher desDcipher = Cipher.getInstance("DESede");
    desDcipher.init(2, sk);
    byte[] arrayBDcipher = desDcipher.doFinal(codedText.getBytes("ISO-8859-1"));
    String decoded = new String(arrayBDcipher, "UTF8");
    return decoded;
  }
  
  public static String[] decryptAll(String[] encrStrings)
  {
    // Overwrites the caller's array in place and returns that same array; when an entry's
    // decryption throws, the stack trace is printed, the entry keeps its input text, and the loop
    // still goes on to the remaining entries.
    for (int i = 0; i < encrStrings.length; i++) {
      try
      {
        encrStrings[i] = decryptString(encrStrings[i]);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return encrStrings;
  }
}
