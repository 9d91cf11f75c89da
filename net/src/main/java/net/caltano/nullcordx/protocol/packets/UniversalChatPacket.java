package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;

/**
 * Clientbound chat message from the server. Up to 1.18.2 it is the chat packet with its position
 * byte (0 chat, 1 system, 2 action bar); from 1.19 the system chat packet, where type 2 shows on
 * the action bar. The component is written as the version expects it (JSON, NBT from 1.20.3).
 * Outbound only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class UniversalChatPacket extends DefinedPacket {

    private static final UUID EMPTY_SENDER = new UUID(0L, 0L);
    private static final byte ACTION_BAR = 2;

    private BaseComponent message;
    private byte type;

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        writeBaseComponent(this.message, buf, version);
        if (version >= ProtocolConstants.MINECRAFT_1_19_1) {
            // From 1.19.1 only an overlay flag remains, true for the action bar.
            buf.writeBoolean(this.type == ACTION_BAR);
        } else if (version >= ProtocolConstants.MINECRAFT_1_19) {
            // 1.19 names the chat type by id: 1 is system, 2 is game info (action bar).
            writeVarInt(this.type == ACTION_BAR ? 2 : 1, buf);
        } else {
            // The position byte is written exactly as stored.
            buf.writeByte(this.type);
            if (version >= ProtocolConstants.MINECRAFT_1_16) {
                // From 1.16 a sender UUID follows, all zeros here.
                writeUUID(EMPTY_SENDER, buf);
            }
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
