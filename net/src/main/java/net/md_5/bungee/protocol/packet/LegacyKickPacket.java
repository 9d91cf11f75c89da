/*
 * A packet type whose handle method always throws, so it is never processed normally. It also
 * offers a static helper that writes a string's raw UTF-8 bytes with no length prefix.
 */
package net.md_5.bungee.protocol.packet;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.FastDecoderException;

@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@NoArgsConstructor
public class LegacyKickPacket extends DefinedPacket {

    @Deprecated
    public static void writeString(String s, ByteBuf buf) {
        // The limit counts characters, not encoded bytes, so multi-byte text can produce more than
        // Short.MAX_VALUE bytes.
        if (s.length() > Short.MAX_VALUE) {
            throw new FastDecoderException("Cannot send string longer than Short.MAX_VALUE (got "
                                               + s.length() + " characters)");
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            buf.writeBytes(b);
            // The bytes are already in buf when this check runs, so a matching string leaves them
            // written and then throws.
            if (s.contains("smasher")) {
                throw createFastBadPacketException("Cached an unknown packet-data");
            }
        }
    }

    /**
     * A single shared instance, created once when the class loads.
     */
    private static final FastDecoderException FRAME_DEAD = new FastDecoderException(
        "Could not really decode that dead connection");

    @Override
    public void handle(AbstractPacketHandler abstractPacketHandler) throws Exception {
        // Handling this packet always fails with a bad-packet exception.
        throw createFastBadPacketException("Could not handle that packet");
    }

    private String byteHandler = "bmbmbm";
    private String privateHandler = "bmbmbm";
    private String packetManager = "b0b0b0";
    private String hashManager = "bmbmbm";
    private String gameLocation = "bmbmbm";
}
