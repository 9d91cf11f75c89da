/*
 * Reads the client's teleport-confirmation id from an incoming buffer and passes the packet to the
 * handler's overload for this type. read takes one VarInt and writes nothing back out. toString
 * labels come from the static block through the same decryptAll routine as in SpawnEntityPacket.
 * equals and hashCode depend only on teleportId.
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

public class TeleportConfirmPacket extends DefinedPacket {
   private int teleportId;
   public static final String[] toStringLabels;

   @Override
   public void read(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
      // The whole body is a single VarInt; direction and protocolVersion do not change the layout.
      this.teleportId = readVarInt(buf);
   }

   @Override
   public void handle(AbstractPacketHandler handler) throws Exception {
      // Double dispatch: the call resolves to the handler method taking a TeleportConfirmPacket.
      handler.handle(this);
   }

   public int getTeleportId() {
      return this.teleportId;
   }

   public void setTeleportId(final int teleportId) {
      this.teleportId = teleportId;
   }

   public String toString() {
      return TeleportConfirmPacket.toStringLabels[0] + this.getTeleportId() + TeleportConfirmPacket.toStringLabels[1];
   }

   public TeleportConfirmPacket() {
   }

   public TeleportConfirmPacket(final int teleportId) {
      this.teleportId = teleportId;
   }

   public boolean equals(final Object o) {
      if(o == this) {
         return true;
      } else if(!(o instanceof TeleportConfirmPacket)) {
         return false;
      } else {
         final TeleportConfirmPacket other = (TeleportConfirmPacket)o;
         if(!other.canEqual(this)) {
            return false;
         } else if(this.getTeleportId() != other.getTeleportId()) {
            return false;
         } else {
            return true;
         }
      }
   }

   protected boolean canEqual(final Object other) {
      return other instanceof TeleportConfirmPacket;
   }

   @Override
   public int hashCode() {
      // Gives 1 × 59 + teleportId, so id 5 hashes to 64; equal ids always give equal hashes, as
      // equals requires.
      final int PRIME = 59;
      int result = 1;
      result = result * PRIME + this.getTeleportId();
      return result;
   }

   /**
    * Key and input bytes use ISO-8859-1, the key spec and cipher are DESede, mode 2 is
    * Cipher.DECRYPT_MODE, and the output is decoded as UTF8.
    */
   public static String decryptString(final String str) throws Exception {
      final String myEncryptionKey = "";
      final byte[] arrayBytes = myEncryptionKey.getBytes("ISO-8859-1");
      final SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
      final SecretKey key = factory.generateSecret(new DESedeKeySpec(arrayBytes));
      final Cipher cipher = Cipher.getInstance("DESede");
      cipher.init(2, key);
      final byte[] decryptedBytes = cipher.doFinal(str.getBytes("ISO-8859-1"));
      final String decryptedString = new String(decryptedBytes, "UTF8");
      return decryptedString;
   }

   /**
    * A failing element keeps its input value while its stack trace prints, and the loop goes on to
    * the next element.
    */
   public static String[] decryptAll(final String[] str) {
      for(int i = 0; i < str.length; ++i) {
         try {
            str[i] = decryptString(str[i]);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      return str;
   }

   static {

      toStringLabels = decryptAll(new String[]{"", ""});
   }
}
