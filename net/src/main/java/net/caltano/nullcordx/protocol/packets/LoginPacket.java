/*
 * Builds the join-game packet sent to a client, with defaults for a flat overworld in survival
 * mode, and every other field can be changed through Lombok setters. The constructor that takes a
 * dimension type derives the dimension id, world name and one-entry world list from that type. The
 * no-args constructor passes entity id 0, overworld, not hardcore, survival and seed 1. write
 * emits fields in an order and encoding picked by the protocol version, and from 764 on several
 * fields move after the respawn flag. Handling a received packet throws.
 */
package net.caltano.nullcordx.protocol.packets;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.protocol.ProtocolDimensionType;
import net.caltano.nullcordx.protocol.ProtocolGameEventChangeGameMode;

@Data
@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class LoginPacket extends DefinedPacket {

    /**
     * This is the only final field, so the Lombok required-args constructor takes just this id and
     * keeps every default below.
     */
    private final int entityId;
    private boolean hardcore = false;
    private ProtocolGameEventChangeGameMode gameMode = ProtocolGameEventChangeGameMode.SURVIVAL;
    private int previousGameMode = 0;
    private List<String> worldNames = Collections.singletonList("minecraft:overworld");
    private String worldName = "minecraft:overworld";
    private int dimensionId = 0;
    private long seed = 1L;
    private int difficulty = 0;
    private int maxPlayers = 1;
    private String levelType = "flat";
    private int viewDistance = 0;
    private boolean reducedDebugInfo = false;
    private boolean normalRespawn = true;
    private boolean limitedCrafting = false;
    private boolean debug = false;
    private boolean flat = true;
    private int portalCooldown = 0;
    private boolean secureProfile = false;
    private ProtocolDimensionType protocolDimensionType = ProtocolDimensionType.OVERWORLD;

    public LoginPacket() {
        this(0, ProtocolDimensionType.OVERWORLD, false, ProtocolGameEventChangeGameMode.SURVIVAL, 1L);
    }

    public LoginPacket(
            int entityId,
            ProtocolDimensionType protocolDimensionType,
            boolean hardcore,
            ProtocolGameEventChangeGameMode gameMode,
            long seed
    ) {
        this.entityId = entityId;
        // The id, the name and the list all come from one type, so they agree unless a setter
        // changes them later.
        this.dimensionId = protocolDimensionType.getDimensionId();
        this.worldName = protocolDimensionType.getKey();
        this.worldNames = Collections.singletonList(protocolDimensionType.getKey());
        this.protocolDimensionType = protocolDimensionType;

        this.hardcore = hardcore;
        this.gameMode = gameMode;
        this.seed = seed;
    }

    @Override
    public void write(ByteBuf buf, ProtocolConstants.Direction direction, int version) {
        buf.writeInt(entityId);
        if (version >= 751) {
            buf.writeBoolean(hardcore);
        }
        // Below 764 the game mode is written here, and from 764 it is written near the end
        // together with previousGameMode, the world names and the seed.
        if (version < 764) {
            buf.writeByte((int) gameMode.getProtocolGameEventValueByVersion(version));
        }
        if (version >= 735) {
            if (version < 764) {
                buf.writeByte(previousGameMode);
            }
            writeVarInt(worldNames.size(), buf);
            for (String world : worldNames) {
                writeString(world, buf);
            }
            if (version < 764) {
                // Below 764 the dimension type supplies its own version-specific codec tag.
                writeTag(protocolDimensionType.getFullCodec(version), buf, version);
            }
        }
        if (version >= 735) {
            // From 751 to 758 an attribute tag is sent before the world name. From 735 to 750 and
            // from 759 to 763 worldName is written here instead, so it appears twice in a row.
            if (version >= 751 && version < 759) {
                writeTag(protocolDimensionType.getAttributes(version), buf, version);
            } else if (version < 764) {
                writeString(worldName, buf);
            }
            if (version < 764) {
                writeString(worldName, buf);
            }
        } else {
            // Before 735 only a numeric dimension id is sent: an int above 107, and a single byte
            // at 107 or below.
            if (version > 107) {
                buf.writeInt(dimensionId);
            } else {
                buf.writeByte(dimensionId);
            }
        }
        if (version >= 573 && version < 764) {
            buf.writeLong(seed);
        }
        if (version < 477) {
            buf.writeByte(difficulty);
        }
        // From 751 maxPlayers is a VarInt, and before that it is a byte.
        if (version >= 751) {
            writeVarInt(maxPlayers, buf);
        } else {
            buf.writeByte(maxPlayers);
        }
        if (version < 735) {
            writeString(levelType, buf);
        }
        if (version >= 477) {
            writeVarInt(viewDistance, buf);
        }
        // From 757 viewDistance is written a second time, so both VarInts carry the same value.
        if (version >= 757) {
            writeVarInt(viewDistance, buf);
        }
        if (version >= 29) {
            buf.writeBoolean(reducedDebugInfo);
        }
        if (version >= 573) {
            buf.writeBoolean(normalRespawn);
        }
        // From 764 these fields follow normalRespawn: limitedCrafting, worldName twice, the seed,
        // then both game modes.
        if (version >= 764) {
            buf.writeBoolean(limitedCrafting);
            writeString(worldName, buf);
            writeString(worldName, buf);
            buf.writeLong(seed);
            buf.writeByte((int) gameMode.getProtocolGameEventValueByVersion(version));
            buf.writeByte(previousGameMode);
        }
        if (version >= 735) {
            buf.writeBoolean(debug);
            buf.writeBoolean(flat);
        }
        // From 759 a constant false boolean follows the flat flag.
        if (version >= 759) {
            buf.writeBoolean(false);
        }
        if (version >= 763) {
            writeVarInt(portalCooldown, buf);
        }
        // The threshold is 2^30 + 187 = 1073742011, so secureProfile is written only for versions
        // at or above that number.
        if (version >= (1 << 30) + 187) {
            buf.writeBoolean(secureProfile);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }
}
