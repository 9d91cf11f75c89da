/*
 * Decodes a player's look update (yaw, pitch and an on-ground flag) from a buffer, then passes
 * itself to a packet handler. toString interleaves the fields with a label array filled once at
 * class load by decryptStrings, which runs each entry through decryptString.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.security.spec.KeySpec;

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

@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlayerLookPacket extends DefinedPacket {

  private float yaw;
  private float pitch;
  private boolean onGround;

  @Override
  public void read(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
    // Reads follow wire order: two 4-byte floats and then one boolean byte. A shorter buffer makes
    // Netty throw IndexOutOfBoundsException.
    yaw = buf.readFloat();
    pitch = buf.readFloat();

    onGround = buf.readBoolean();
  }

  @Override
  public void handle(AbstractPacketHandler handler) throws Exception {
    // Passes this packet to the handler's handle overload for PlayerLookPacket.
    handler.handle(this);
  }

  @Override
  public String toString() {
    // Label i precedes the i-th value, so the array needs at least four entries.
    return toStringLabels[0] + getYaw() + toStringLabels[1] + getPitch() + toStringLabels[2] + isOnGround() + toStringLabels[3];
  }
  public static final String[] toStringLabels = decryptStrings(new String[]  {
"",
"",
"",
""
});

  /**
   * Decrypts with a triple-DES key built from the key string's ISO-8859-1 bytes and decodes the
   * output as UTF-8. A new key and Cipher are made on each call.
   */
  public static String decryptString(String toDecrypt) throws Exception {
    String DESEDE_ENCRYPTION_SCHEME = "DESede";
    String UNICODE_FORMAT = "ISO-8859-1";

    String encryptionKey = "";
    byte[] arrayBytes = encryptionKey.getBytes(UNICODE_FORMAT);
    KeySpec ks = new DESedeKeySpec(arrayBytes);
    SecretKeyFactory skf = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
    SecretKey key = skf.generateSecret(ks);
    Cipher cipher = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);

    cipher.init(Cipher.DECRYPT_MODE, key);
    byte[] decryptedText = cipher.doFinal(toDecrypt.getBytes(UNICODE_FORMAT));
    String s = new String(decryptedText, "UTF8");
    return s;
  }

  /**
   * Rewrites the array in place. An entry that throws keeps its input, and the loop goes on.
   */
  public static String[] decryptStrings(String[] toDecrypt) {
    for (int i = 0; i < toDecrypt.length; i++) {
      try {
        toDecrypt[i] = decryptString(toDecrypt[i]);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return toDecrypt;
  }

}
