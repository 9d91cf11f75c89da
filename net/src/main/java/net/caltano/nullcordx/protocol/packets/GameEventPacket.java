/*
 * Describes a game-event packet that is only written outward. write sends the reason as one byte
 * and the value as a float, each translated through its own lookup for the target protocol
 * version, and handle refuses dispatch. A static initializer runs decryptAll once over three
 * labels, which toString places around the reason and the value. equals and hashCode compare both
 * fields and allow either to be null.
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
import net.caltano.nullcordx.protocol.ProtocolGameEventReason;
import net.caltano.nullcordx.protocol.ProtocolGameEventValue;

public class GameEventPacket
  extends DefinedPacket
{
  private ProtocolGameEventReason reason;
  private ProtocolGameEventValue value;
  /**
   * Holds three labels, indexes 0 to 2, which toString places around the two fields.
   */
  public static final String[] decryptedStrings;
  
  static
  {
    String[] tmpDecryptedStrings = { "", "", "" };
    



    decryptedStrings = decryptAll(tmpDecryptedStrings);
  }
  
  @Override
  public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version)
  {
    // reason must be set before write because it is dereferenced here; writeByte keeps only the
    // low eight bits of the version-specific code.
    buf.writeByte(this.reason.getProtocolReasonByVersion(version));
    // A missing value still writes a float of 0, so the packet body is always one byte followed by
    // four.
    buf.writeFloat(this.value == null ? 0F : this.value.getProtocolGameEventValueByVersion(version));
  }
  
  @Override
  public void handle(AbstractPacketHandler handler)
    throws Exception
  {
    // The packet has no handler route, so dispatching it always fails.
    throw new UnsupportedOperationException();
  }
  
  public ProtocolGameEventReason getReason()
  {
    return this.reason;
  }
  
  public ProtocolGameEventValue getValue()
  {
    return this.value;
  }
  
  public void setReason(ProtocolGameEventReason reason)
  {
    this.reason = reason;
  }
  
  public void setValue(ProtocolGameEventValue value)
  {
    this.value = value;
  }
  
  @Override
  public String toString()
  {
    return decryptedStrings[0] + getReason() + decryptedStrings[1] + getValue() + decryptedStrings[2];
  }
  
  public GameEventPacket() {}
  
  public GameEventPacket(ProtocolGameEventReason reason, ProtocolGameEventValue value)
  {
    this.reason = reason;this.value = value;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == this) {
      return true;
    }
    if (!(o instanceof GameEventPacket)) {
      return false;
    }
    GameEventPacket other = (GameEventPacket)o;
    // canEqual is asked of the other object so that a subclass can refuse equality from both
    // sides.
    if (!other.canEqual(this)) {
      return false;
    }
    // Two null reasons are equal to each other and unequal to any set reason; the value on the
    // next line follows the same rule.
    Object this$reason = getReason();Object other$reason = other.getReason();if (this$reason == null ? other$reason != null : !this$reason.equals(other$reason)) {
      return false;
    }
    Object this$value = getValue();Object other$value = other.getValue();return this$value == null ? other$value == null : this$value.equals(other$value);
  }
  
  protected boolean canEqual(Object other)
  {
    return other instanceof GameEventPacket;
  }
  
  @Override
  public int hashCode()
  {
    // Each field adds its hashCode, or 43 when null, to a total that is multiplied by 59; with
    // both fields null the result is (1*59+43)*59+43 = 6061.
    int PRIME = 59;int result = 1;Object $reason = getReason();result = result * 59 + ($reason == null ? 43 : $reason.hashCode());Object $value = getValue();result = result * 59 + ($value == null ? 43 : $value.hashCode());return result;
  }
  
  // Decrypts a DESede-encrypted string stored as ISO-8859-1 bytes
  public static String decryptString(String codedText)
    throws Exception
  {
    // Runs in decrypt mode 2 with a DESede key built from codedKey's ISO-8859-1 bytes; each label
    // passes through here once, during class loading.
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
    // Failed entries keep their input text after the stack trace is printed, and the array passed
    // in is modified and returned rather than copied.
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
