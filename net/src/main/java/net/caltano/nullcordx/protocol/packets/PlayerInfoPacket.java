package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

/**
 * Clientbound tab-list entry for one player with no skin, in survival, with the given latency:
 * the player list item "add player" action up to 1.19.2, the player info update from 1.19.3.
 * Outbound only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class PlayerInfoPacket extends DefinedPacket {

    // From 1.19.3: add player, update game mode, update listed and update latency.
    private static final int UPDATE_ACTIONS = 0x01 | 0x04 | 0x08 | 0x10;

    private String name;
    private UUID uuid;
    private int latency;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        if (version >= ProtocolConstants.MINECRAFT_1_19_3) {
            // 0x1D selects add player, game mode, listed and latency, and the fields below follow
            // in that order.
            buf.writeByte(UPDATE_ACTIONS);
            writeVarInt(1, buf);
            writeUUID(this.uuid, buf);
            writeString(this.name, buf);
            // There are no profile properties, so no skin is sent.
            writeVarInt(0, buf);
            // Game mode 0 is survival.
            writeVarInt(0, buf);
            // The entry is listed in the tab list.
            buf.writeBoolean(true);
            writeVarInt(this.latency, buf);
            return;
        }
        // Action 0 is "add player", and the count of 1 entry follows.
        writeVarInt(0, buf);
        writeVarInt(1, buf);
        writeUUID(this.uuid, buf);
        writeString(this.name, buf);
        writeVarInt(0, buf);
        writeVarInt(0, buf);
        writeVarInt(this.latency, buf);
        // There is no display name.
        buf.writeBoolean(false);
        if (version >= ProtocolConstants.MINECRAFT_1_19) {
            // From 1.19 a signature-data flag is added, sent as absent.
            buf.writeBoolean(false);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
