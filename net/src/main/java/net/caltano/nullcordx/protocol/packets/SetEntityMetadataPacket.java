/*
 * Serializes an entity's metadata list and picks one of two wire layouts by protocol version. Each
 * EntityMetadata entry supplies an index type and a field type. Both are mapped to ids for the
 * given version and written as a header. The entry's metadata object then writes its own payload.
 * A sentinel byte closes the list, and handling the packet throws.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.EntityMetadata;
import net.caltano.nullcordx.protocol.EntityMetadataFieldType;
import net.caltano.nullcordx.protocol.EntityMetadataIndexType;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class SetEntityMetadataPacket extends DefinedPacket {

    private int entityId;
    private List<EntityMetadata> entityMetadataList;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        DefinedPacket.writeVarInt(this.entityId, buf);
        // Above 47, the index byte and type id go out separately and the list ends with 255. At 47
        // and below, index and type share one byte and the list ends with 127.
        if (version > 47) {
            for (EntityMetadata entityMetadata : this.entityMetadataList) {
                EntityMetadataIndexType indexType = entityMetadata.getIndexType();
                buf.writeByte(indexType.getIndexByProtocol(version));
                EntityMetadataFieldType fieldType = entityMetadata.getFieldType();
                int fieldTypeId = fieldType.getTypeByProtocol(version);
                // Above 340 the type id is a VarInt; at 340 and below it is a single byte.
                if (version > 340) {
                    DefinedPacket.writeVarInt(fieldTypeId, buf);
                } else {
                    buf.writeByte(fieldTypeId);
                }
                entityMetadata.getMetadata().writeMetadata(buf, version);
            }
            buf.writeByte(255);
        } else {
            for (EntityMetadata entityMetadata : this.entityMetadataList) {
                EntityMetadataIndexType indexType = entityMetadata.getIndexType();
                int indexTypeId = indexType.getIndexByProtocol(version);
                EntityMetadataFieldType fieldType = entityMetadata.getFieldType();
                int fieldTypeId = fieldType.getTypeByProtocol(version);

                // The packed byte must come before the payload, since it is the only thing that
                // marks where each entry starts.
                buf.writeByte(createIndexAndTypeByte(indexTypeId, fieldTypeId));
                entityMetadata.getMetadata().writeMetadata(buf, version);
            }
            buf.writeByte(127);
        }
    }

    // Legacy header byte: type in the upper 3 bits, index in the lower 5 bits
    private static int createIndexAndTypeByte(int index, int type) {
        // Index 3 with type 2 gives (2 << 5) | 3 = 67. Index bits above the fifth are masked off,
        // and the final & 0xFF drops type bits shifted past bit 7.
        return ((((type << 5) | (index & 0B11111)) & 0xFF));
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }

}
