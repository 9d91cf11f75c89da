/*
 * Builds an outgoing map-data packet. It writes the map id, the scale, some flags that depend on
 * the protocol version, an empty icon list, the four bytes that describe the updated rectangle and
 * then the pixel array chosen for the target version. write calls writeCommonData and then
 * writePixels in that order, and both read the shared protocolMapData, which must be set before
 * writing. handle always throws, so this packet is only ever sent.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolMapData;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MapDataPacket extends DefinedPacket {

    private int mapId;
    private byte scale;
    private ProtocolMapData protocolMapData;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int protocolVersion) {
        this.writeCommonData(buf, protocolVersion);
        this.writePixels(buf, protocolVersion);
    }

    public void writeCommonData(ByteBuf buf, int protocolVersion) {
        this.writeVarInt(this.mapId, buf);
        buf.writeByte(this.scale);
        // The tracking flag exists only from 1.9 up to, but not including, 1.17, and it is always
        // written as false.
        if (protocolVersion >= ProtocolConstants.MINECRAFT_1_9 && protocolVersion < ProtocolConstants.MINECRAFT_1_17) {
            buf.writeBoolean(false); // IsTracking
        }
        if (protocolVersion >= ProtocolConstants.MINECRAFT_1_14) {
            buf.writeBoolean(false); // IsLocked
        }
        // From 1.17 the icon list is announced by a false boolean, while older versions get a
        // VarInt count of zero, so no icon entries follow in either case.
        if (protocolVersion >= ProtocolConstants.MINECRAFT_1_17) {
            buf.writeBoolean(false); // Icons
        } else {
            this.writeVarInt(0, buf); // Icons length
        }
        // writeByte keeps only the low 8 bits of each value, so columns, rows, x and y must each
        // fit in one byte.
        buf.writeByte(this.protocolMapData.getColumns());
        buf.writeByte(this.protocolMapData.getRows());
        buf.writeByte(this.protocolMapData.getX());
        buf.writeByte(this.protocolMapData.getY());
    }

    public void writePixels(ByteBuf buf, int protocolVersion) {
        byte[] pixels = this.protocolMapData.getPerVersionMapData().getMapDataByVersion(protocolVersion);
        // Reserves space for the pixels plus 3 bytes for the VarInt length prefix that writeArray
        // puts before them; 3 bytes is enough for lengths up to 2,097,151.
        buf.ensureWritable(3 + pixels.length);
        this.writeArray(pixels, buf);
    }

    /**
     * Not necessary for the packet.
     *
     * @throws UnsupportedOperationException MapDataPacket not handle.
     */
    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
