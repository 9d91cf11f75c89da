/*
 * Builds the outgoing entity-spawn message and serializes it into a Netty buffer, shaping each
 * field by the protocol number passed to write. Fields are filled through the all-arguments
 * constructor or the setters before write runs, and write reads entityType and data, so both must
 * be non-null by then. handle refuses dispatch, so instances only travel outward. The static
 * initializer fills toStringLabels once through decryptAll, and toString splices those labels
 * between the field values, while equals and hashCode cover every field.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolEntityType;
import net.caltano.nullcordx.protocol.ProtocolSpawnEntityData;

public class SpawnEntityPacket extends DefinedPacket {
    private int entityId;
    private UUID entityUUID;
    /**
     * Turned into a numeric id per protocol number through getEntityIdByProtocol, so the id
     * written can depend on the target version.
     */
    private ProtocolEntityType entityType;
    private double x;
    private double y;
    private double z;
    private float pitch;
    private float yaw;
    private float headYaw;
    /**
     * Asked for its integer with the target version during write, so the value sent can vary by
     * version.
     */
    private ProtocolSpawnEntityData data;
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    /**
     * Fourteen labels filled by the static block; toString places them around and between the
     * thirteen field values.
     */
    public static final String[] toStringLabels;

    @Override
    public void write(final ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        writeVarInt(this.entityId, buf);
        // Protocol 1.8 and below omit the UUID entirely, so nothing is written between the id and
        // the type.
        if(version > ProtocolConstants.MINECRAFT_1_8) {
            writeUUID(this.entityUUID, buf);
        }
        int entityIdType = this.entityType.getEntityIdByProtocol(version);
        // Above 1.13.2 the type id is a VarInt; at or below, writeByte keeps only the low 8 bits,
        // so an id above 255 wraps.
        if (version > ProtocolConstants.MINECRAFT_1_13_2) {
            writeVarInt(entityIdType, buf);
        } else {
            buf.writeByte(entityIdType);
        }

        // Newer versions get raw doubles; 1.8 and below get fixed-point ints in 1/32 units, for
        // example x = 10.5 becomes 336 and -0.75 becomes -24, with the cast truncating toward
        // zero.
        if (version > ProtocolConstants.MINECRAFT_1_8) {
            buf.writeDouble(this.x);
            buf.writeDouble(this.y);
            buf.writeDouble(this.z);
        } else {
            buf.writeInt((int)(this.x * 32.0D));
            buf.writeInt((int)(this.y * 32.0D));
            buf.writeInt((int)(this.z * 32.0D));
        }

        // Degrees are scaled by about 256/360 to fit one byte, so 90 becomes about 64; writeByte
        // keeps the low 8 bits, so 360 wraps to 0 and negative angles become their
        // two's-complement byte.
        buf.writeByte((int)(this.pitch * 0.7111111F));
        buf.writeByte((int)(this.yaw * 0.7111111F));

        // Head yaw is sent only for protocol numbers above 758; at or below, no byte is written
        // for it.
        if(version > 758) {
            buf.writeByte((int)(this.headYaw * 0.7111111F));
        }

        // The same threshold switches the data field from a fixed 4-byte int to a VarInt; a null
        // data throws here.
        if(version > 758) {
            writeVarInt(this.data.getData(version), buf);
        } else {
            buf.writeInt(this.data.getData(version));
        }

        // Velocity is scaled by 8000 into shorts, so 0.25 becomes 2000; writeShort keeps only the
        // low 16 bits, so magnitudes beyond about 4.09 (32767 / 8000) wrap.
        buf.writeShort((int)(this.velocityX * 8000.0F));
        buf.writeShort((int)(this.velocityY * 8000.0F));
        buf.writeShort((int)(this.velocityZ * 8000.0F));
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int getEntityId() {
        return this.entityId;
    }

    public UUID getEntityUUID() {
        return this.entityUUID;
    }

    public ProtocolEntityType getEntityType() {
        return this.entityType;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public float getPitch() {
        return this.pitch;
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getHeadYaw() {
        return this.headYaw;
    }

    public ProtocolSpawnEntityData getData() {
        return this.data;
    }

    public float getVelocityX() {
        return this.velocityX;
    }

    public float getVelocityY() {
        return this.velocityY;
    }

    public float getVelocityZ() {
        return this.velocityZ;
    }

    public void setEntityId(final int entityId) {
        this.entityId = entityId;
    }

    public void setEntityUUID(final UUID entityUUID) {
        this.entityUUID = entityUUID;
    }

    public void setEntityType(final ProtocolEntityType entityType) {
        this.entityType = entityType;
    }

    public void setX(final double x) {
        this.x = x;
    }

    public void setY(final double y) {
        this.y = y;
    }

    public void setZ(final double z) {
        this.z = z;
    }

    public void setPitch(final float pitch) {
        this.pitch = pitch;
    }

    public void setYaw(final float yaw) {
        this.yaw = yaw;
    }

    public void setHeadYaw(final float headYaw) {
        this.headYaw = headYaw;
    }

    public void setData(final ProtocolSpawnEntityData data) {
        this.data = data;
    }

    public void setVelocityX(final float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(final float velocityY) {
        this.velocityY = velocityY;
    }

    public void setVelocityZ(final float velocityZ) {
        this.velocityZ = velocityZ;
    }

    /**
     * Alternates labels and field values, starting with label 0 and ending with label 13; null
     * fields print as "null" through string concatenation.
     */
    public String toString() {
        return SpawnEntityPacket.toStringLabels[0] + this.getEntityId() + SpawnEntityPacket.toStringLabels[1] + this.getEntityUUID() + SpawnEntityPacket.toStringLabels[2] + this.getEntityType() + SpawnEntityPacket.toStringLabels[3] + this.getX() + SpawnEntityPacket.toStringLabels[4] + this.getY() + SpawnEntityPacket.toStringLabels[5] + this.getZ() + SpawnEntityPacket.toStringLabels[6] + this.getPitch() + SpawnEntityPacket.toStringLabels[7] + this.getYaw() + SpawnEntityPacket.toStringLabels[8] + this.getHeadYaw() + SpawnEntityPacket.toStringLabels[9] + this.getData() + SpawnEntityPacket.toStringLabels[10] + this.getVelocityX() + SpawnEntityPacket.toStringLabels[11] + this.getVelocityY() + SpawnEntityPacket.toStringLabels[12] + this.getVelocityZ() + SpawnEntityPacket.toStringLabels[13];
    }

    public SpawnEntityPacket() {
    }

    /**
     * Stores every argument as given without checks; a null entityType or data only surfaces when
     * write runs.
     */
    public SpawnEntityPacket(final int entityId, final UUID entityUUID, final ProtocolEntityType entityType, final double x, final double y, final double z, final float pitch, final float yaw, final float headYaw, final ProtocolSpawnEntityData data, final float velocityX, final float velocityY, final float velocityZ) {
        this.entityId = entityId;
        this.entityUUID = entityUUID;
        this.entityType = entityType;
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.headYaw = headYaw;
        this.data = data;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
    }

    /**
     * Compares all thirteen fields, primitives first and then the three nullable objects, where
     * two nulls count as a match.
     */
    public boolean equals(final Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof SpawnEntityPacket)) {
            return false;
        } else {
            final SpawnEntityPacket other = (SpawnEntityPacket)o;
            // Asking the other object's canEqual lets a subclass that overrides it refuse
            // equality, keeping the relation symmetric.
            if(!other.canEqual(this)) {
                return false;
            } else if(this.getEntityId() != other.getEntityId()) {
                return false;
            } else if(Double.compare(this.getX(), other.getX()) != 0) {
                return false;
            } else if(Double.compare(this.getY(), other.getY()) != 0) {
                return false;
            } else if(Double.compare(this.getZ(), other.getZ()) != 0) {
                return false;
            } else if(Float.compare(this.getPitch(), other.getPitch()) != 0) {
                return false;
            } else if(Float.compare(this.getYaw(), other.getYaw()) != 0) {
                return false;
            } else if(Float.compare(this.getHeadYaw(), other.getHeadYaw()) != 0) {
                return false;
            } else if(Float.compare(this.getVelocityX(), other.getVelocityX()) != 0) {
                return false;
            } else if(Float.compare(this.getVelocityY(), other.getVelocityY()) != 0) {
                return false;
            } else if(Float.compare(this.getVelocityZ(), other.getVelocityZ()) != 0) {
                return false;
            } else {
                final Object this$entityUUID = this.getEntityUUID();
                final Object other$entityUUID = other.getEntityUUID();
                if(this$entityUUID == null) {
                    if(other$entityUUID != null) {
                        return false;
                    }
                } else if(!this$entityUUID.equals(other$entityUUID)) {
                    return false;
                }

                final Object this$entityType = this.getEntityType();
                final Object other$entityType = other.getEntityType();
                if(this$entityType == null) {
                    if(other$entityType != null) {
                        return false;
                    }
                } else if(!this$entityType.equals(other$entityType)) {
                    return false;
                }

                final Object this$data = this.getData();
                final Object other$data = other.getData();
                if(this$data == null) {
                    if(other$data != null) {
                        return false;
                    }
                } else if(!this$data.equals(other$data)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SpawnEntityPacket;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getEntityId();
        final long $x = Double.doubleToLongBits(this.getX());
        result = result * PRIME + (int)($x >>> 32 ^ $x);
        final long $y = Double.doubleToLongBits(this.getY());
        result = result * PRIME + (int)($y >>> 32 ^ $y);
        final long $z = Double.doubleToLongBits(this.getZ());
        result = result * PRIME + (int)($z >>> 32 ^ $z);
        result = result * PRIME + Float.floatToIntBits(this.getPitch());
        result = result * PRIME + Float.floatToIntBits(this.getYaw());
        result = result * PRIME + Float.floatToIntBits(this.getHeadYaw());
        result = result * PRIME + Float.floatToIntBits(this.getVelocityX());
        result = result * PRIME + Float.floatToIntBits(this.getVelocityY());
        result = result * PRIME + Float.floatToIntBits(this.getVelocityZ());
        final Object $entityUUID = this.getEntityUUID();
        result = result * PRIME + ($entityUUID == null?43:$entityUUID.hashCode());
        final Object $entityType = this.getEntityType();
        result = result * PRIME + ($entityType == null?43:$entityType.hashCode());
        final Object $data = this.getData();
        result = result * PRIME + ($data == null?43:$data.hashCode());
        return result;
    }

    /**
     * Turns the key string into bytes, wraps them in a DESedeKeySpec and has the factory produce a
     * secret key. The cipher is initialised with mode 2, which is Cipher.DECRYPT_MODE, then the
     * bytes of str run through doFinal and are rebuilt into a String. Every charset and algorithm
     * is named by a string argument, and any lookup or decryption failure is thrown to the caller.
     */
    public static String decryptString(final String str) throws Exception {
        final String myEncryptionKey = "";
        final byte[] arrayBytes = myEncryptionKey.getBytes("");
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("");
        final SecretKey key = factory.generateSecret(new DESedeKeySpec(arrayBytes));
        final Cipher cipher = Cipher.getInstance("");
        cipher.init(2, key);
        final byte[] decryptedBytes = cipher.doFinal(str.getBytes(""));
        final String decryptedString = new String(decryptedBytes, "");
        return decryptedString;
    }

    /**
     * Replaces each element in place and returns the same array. An element whose decryption
     * throws keeps its input value and its stack trace is printed, so one failure does not stop
     * the rest.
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

        // Runs once at class load, before any toString call; decryptAll mutates this array literal
        // in place and the result becomes the shared label table.
        toStringLabels = decryptAll(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""});
    }
}
