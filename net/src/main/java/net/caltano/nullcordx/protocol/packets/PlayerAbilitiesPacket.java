/*
 * Encodes a player's ability state for sending: four booleans are packed into one flags byte,
 * followed by the fly and walk speeds. The packet is only written here, and handle refuses
 * dispatch. toString interleaves the field values with a label array. That array is filled once at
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
public class PlayerAbilitiesPacket extends DefinedPacket {

  /**
   * Each flag is a distinct power of two, so the four booleans can be OR'ed into one byte without
   * overlap.
   */
  private static final int FLAG_INVINCIBLE = 0x1;
  private static final int FLAG_FLYING = 0x2;
  private static final int FLAG_CAN_FLY = 0x4;
  private static final int FLAG_CREATIVE = 0x8;

  private boolean invincible;
  private boolean canFly;
  private boolean flying;
  private boolean creative;
  private float flySpeed;
  private float walkSpeed;

  @Override
  public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
      // Bits follow the constants, not field order. For example, canFly plus creative gives 0x4 |
      // 0x8 = 0x0C.
      int flags = 0;
      if(invincible) flags |= FLAG_INVINCIBLE;
      if (canFly) flags |= FLAG_CAN_FLY;
      if (flying) flags |= FLAG_FLYING;
      if (creative) flags |= FLAG_CREATIVE;

      // Wire layout is one flags byte and then two 4-byte floats, nine bytes in all.
      buf.writeByte(flags);
      buf.writeFloat(flySpeed);
      buf.writeFloat(walkSpeed);
  }

  @Override
  public void handle(AbstractPacketHandler handler) throws Exception {
    // This packet has no handler dispatch, so any call throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    // Label i precedes the i-th value, so the array needs at least seven entries.
    return toStringLabels[0] + isInvincible() + toStringLabels[1] + isCanFly() + toStringLabels[2] + isFlying() + toStringLabels[3] + isCreative() + toStringLabels[4] + getFlySpeed() + toStringLabels[5] + getWalkSpeed() + toStringLabels[6];
  }
  /**
   * decryptStrings replaces entries in place and returns the same array.
   */
  public static final String[] toStringLabels = decryptStrings(new String[]  {
"",
"",
"",
"",
"",
"",
""
});

  public void setInvincible(boolean invincible) {
    this.invincible = invincible;
  }

  /**
   * Builds a triple-DES key from the key string's ISO-8859-1 bytes, decrypts the input's
   * ISO-8859-1 bytes and decodes the result as UTF-8. Exceptions propagate to the caller.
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
   * If an entry throws, it keeps its input value and the loop continues.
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
