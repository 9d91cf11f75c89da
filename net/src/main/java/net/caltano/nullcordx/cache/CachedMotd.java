/*
 * Serializes a ServerPing to JSON once with the proxy's Gson and writes a complete length-prefixed
 * status response frame into a single exactly sized buffer. The frame is the outer length varint,
 * packet id 0x00, the JSON byte-length varint, and the UTF-8 JSON bytes. The same buffer is
 * returned for every protocol until release hands it to CachedPacket.releaseByteBufSafe.
 */
package net.caltano.nullcordx.cache;

import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.protocol.DefinedPacket;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.utils.IOUtils;

public class CachedMotd implements ByteBufPacket {
    private final ByteBuf buf;

    public CachedMotd(ServerPing serverPing) {
        // packet length | packet id | json_response_length | json_response
        BungeeCord bungeeCord = BungeeCord.getInstance();
        Gson gson = bungeeCord.gson;
        String jsonString = gson.toJson(serverPing);
        byte[] bytes = jsonString.getBytes(StandardCharsets.UTF_8);
        int varIntLength = DefinedPacket.varIntBytes(bytes.length);
        // 1 - packet id + varInt of json length + json bytes
        int length = 1 + varIntLength + bytes.length;
        int lengthOfLength = DefinedPacket.varIntBytes(length);
        // The buffer is sized to hold the frame plus its own length prefix. For example, 300 JSON
        // bytes need a 2-byte varint, so length = 1 + 2 + 300 = 303, and a 2-byte prefix makes the
        // buffer 305 bytes.
        buf = IOUtils.allocateByteBufBySettings(length + lengthOfLength);
        DefinedPacket.writeVarInt(length, buf);
        // Packet id
        buf.writeByte(0x00);
        DefinedPacket.writeVarInt(bytes.length, buf);
        // Packet element
        buf.writeBytes(bytes);
    }

    @Override
    public ByteBuf getByteBufByProtocol(int protocol) {
        // The protocol argument is ignored, so every caller gets the same buffer instance.
        return buf;
    }

    @Override
    public void release() {
        CachedPacket.releaseByteBufSafe(buf);
    }
}
