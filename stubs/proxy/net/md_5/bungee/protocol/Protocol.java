// Stand-in for the host proxy: takes the place of the served Protocol. It holds the connection
// states with the packets this code sends or reads, per protocol version (1.8 to 1.20.4), and the
// fork's FILTER and CONFIGURATION_FILTER states in which the anti-bot's virtual world runs. Packet
// ids are those of the Minecraft protocol. Written from the callers.
package net.md_5.bungee.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Getter;

import net.caltano.nullcordx.protocol.packets.BlockUpdatePacket;
import net.caltano.nullcordx.protocol.packets.DefaultSpawnPositionPacket;
import net.caltano.nullcordx.protocol.packets.EmptyChunkPacket;
import net.caltano.nullcordx.protocol.packets.EntityEffectPacket;
import net.caltano.nullcordx.protocol.packets.EntityInteractPacket;
import net.caltano.nullcordx.protocol.packets.GameEventPacket;
import net.caltano.nullcordx.protocol.packets.LoginPacket;
import net.caltano.nullcordx.protocol.packets.MapDataPacket;
import net.caltano.nullcordx.protocol.packets.MultiBlockUpdatePacket;
import net.caltano.nullcordx.protocol.packets.PingTransactionPacket;
import net.caltano.nullcordx.protocol.packets.PlayerAbilitiesPacket;
import net.caltano.nullcordx.protocol.packets.PlayerInfoPacket;
import net.caltano.nullcordx.protocol.packets.PlayerLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerOnGroundPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.PongTransactionPacket;
import net.caltano.nullcordx.protocol.packets.RegistryDataPacket;
import net.caltano.nullcordx.protocol.packets.RemoveEntitiesPacket;
import net.caltano.nullcordx.protocol.packets.RemoveEntityEffectPacket;
import net.caltano.nullcordx.protocol.packets.SetCenterChunkPacket;
import net.caltano.nullcordx.protocol.packets.SetEntityMetadataPacket;
import net.caltano.nullcordx.protocol.packets.SetExperiencePacket;
import net.caltano.nullcordx.protocol.packets.SetSlotPacket;
import net.caltano.nullcordx.protocol.packets.SpawnEntityPacket;
import net.caltano.nullcordx.protocol.packets.SynchronizePlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.TeleportConfirmPacket;
import net.caltano.nullcordx.protocol.packets.TimeUpdatePacket;
import net.caltano.nullcordx.protocol.packets.UniversalChatPacket;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientChat;
import net.md_5.bungee.protocol.packet.ClientCommand;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.EncryptionRequest;
import net.md_5.bungee.protocol.packet.EncryptionResponse;
import net.md_5.bungee.protocol.packet.FinishConfiguration;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.LoginAcknowledged;
import net.md_5.bungee.protocol.packet.LoginPayloadRequest;
import net.md_5.bungee.protocol.packet.LoginPayloadResponse;
import net.md_5.bungee.protocol.packet.LoginRequest;
import net.md_5.bungee.protocol.packet.LoginSuccess;
import net.md_5.bungee.protocol.packet.PingPacket;
import net.md_5.bungee.protocol.packet.PluginMessage;
import net.md_5.bungee.protocol.packet.SetCompression;
import net.md_5.bungee.protocol.packet.StartConfiguration;
import net.md_5.bungee.protocol.packet.StatusRequest;
import net.md_5.bungee.protocol.packet.StatusResponse;
import net.md_5.bungee.protocol.packet.SystemChat;
import net.md_5.bungee.protocol.packet.Title;

import static net.md_5.bungee.protocol.ProtocolConstants.*;

public enum Protocol
{

    HANDSHAKE
    {

        {
            TO_SERVER.registerPacket( Handshake.class, Handshake::new, map( MINECRAFT_1_8, 0x00 ) );
        }
    },
    GAME
    {

        {
            registerGameServerbound( this );
            registerGameClientbound( this );
            TO_CLIENT.registerPacket( Title.class, Title::new,
                    map( MINECRAFT_1_8, 0x45 ), map( MINECRAFT_1_12, 0x47 ), map( MINECRAFT_1_12_1, 0x48 ),
                    map( MINECRAFT_1_13, 0x4B ), map( MINECRAFT_1_14, 0x4F ), map( MINECRAFT_1_15, 0x50 ),
                    map( MINECRAFT_1_16, 0x4F ), map( MINECRAFT_1_17, 0x59 ), map( MINECRAFT_1_18, 0x5A ),
                    map( MINECRAFT_1_19_1, 0x5D ), map( MINECRAFT_1_19_3, 0x5B ), map( MINECRAFT_1_19_4, 0x5F ),
                    map( MINECRAFT_1_20_2, 0x61 ), map( MINECRAFT_1_20_3, 0x63 ) );
            TO_CLIENT.registerPacket( Chat.class, Chat::new,
                    map( MINECRAFT_1_8, 0x02 ), map( MINECRAFT_1_9, 0x0F ), map( MINECRAFT_1_13, 0x0E ),
                    map( MINECRAFT_1_15, 0x0F ), map( MINECRAFT_1_16, 0x0E ), map( MINECRAFT_1_17, 0x0F ),
                    map( MINECRAFT_1_19, -1 ) );
            TO_CLIENT.registerPacket( SystemChat.class, SystemChat::new,
                    map( MINECRAFT_1_19, 0x5F ), map( MINECRAFT_1_19_1, 0x62 ), map( MINECRAFT_1_19_3, 0x60 ),
                    map( MINECRAFT_1_19_4, 0x64 ), map( MINECRAFT_1_20_2, 0x67 ), map( MINECRAFT_1_20_3, 0x69 ) );
            // From 1.20.2 the client can be sent back to the configuration state; it answers with
            // an acknowledgement.
            TO_CLIENT.registerPacket( StartConfiguration.class, StartConfiguration::new,
                    map( MINECRAFT_1_20_2, 0x65 ), map( MINECRAFT_1_20_3, 0x67 ) );
            TO_SERVER.registerPacket( StartConfiguration.class, StartConfiguration::new,
                    map( MINECRAFT_1_20_2, 0x0B ) );
        }
    },
    STATUS
    {

        {
            TO_SERVER.registerPacket( StatusRequest.class, StatusRequest::new, map( MINECRAFT_1_8, 0x00 ) );
            TO_SERVER.registerPacket( PingPacket.class, PingPacket::new, map( MINECRAFT_1_8, 0x01 ) );
            TO_CLIENT.registerPacket( StatusResponse.class, StatusResponse::new, map( MINECRAFT_1_8, 0x00 ) );
            TO_CLIENT.registerPacket( PingPacket.class, PingPacket::new, map( MINECRAFT_1_8, 0x01 ) );
        }
    },
    LOGIN
    {

        {
            TO_SERVER.registerPacket( LoginRequest.class, LoginRequest::new, map( MINECRAFT_1_8, 0x00 ) );
            TO_SERVER.registerPacket( EncryptionResponse.class, EncryptionResponse::new, map( MINECRAFT_1_8, 0x01 ) );
            TO_SERVER.registerPacket( LoginPayloadResponse.class, LoginPayloadResponse::new, map( MINECRAFT_1_13, 0x02 ) );
            TO_SERVER.registerPacket( LoginAcknowledged.class, LoginAcknowledged::new, map( MINECRAFT_1_20_2, 0x03 ) );
            TO_CLIENT.registerPacket( Kick.class, Kick::new, map( MINECRAFT_1_8, 0x00 ) );
            TO_CLIENT.registerPacket( EncryptionRequest.class, EncryptionRequest::new, map( MINECRAFT_1_8, 0x01 ) );
            TO_CLIENT.registerPacket( LoginSuccess.class, LoginSuccess::new, map( MINECRAFT_1_8, 0x02 ) );
            TO_CLIENT.registerPacket( SetCompression.class, SetCompression::new, map( MINECRAFT_1_8, 0x03 ) );
            TO_CLIENT.registerPacket( LoginPayloadRequest.class, LoginPayloadRequest::new, map( MINECRAFT_1_13, 0x04 ) );
        }
    },
    CONFIGURATION
    {

        {
            registerConfiguration( this, MINECRAFT_1_20_2 );
        }
    },
    /**
     * The fork's state for a player held in the anti-bot's virtual world: it reads the client's
     * movement and answers, and writes the world. Kicks, keep-alives, titles and plugin messages
     * are written with GAME.
     */
    FILTER
    {

        {
            registerGameServerbound( this );
            TO_SERVER.registerPacket( PlayerOnGroundPacket.class, PlayerOnGroundPacket::new,
                    map( MINECRAFT_1_8, 0x03 ), map( MINECRAFT_1_9, 0x0F ), map( MINECRAFT_1_12, 0x0D ),
                    map( MINECRAFT_1_12_1, 0x0C ), map( MINECRAFT_1_13, 0x0F ), map( MINECRAFT_1_14, 0x14 ),
                    map( MINECRAFT_1_16, 0x15 ), map( MINECRAFT_1_17, 0x14 ), map( MINECRAFT_1_19, 0x16 ),
                    map( MINECRAFT_1_19_1, 0x17 ), map( MINECRAFT_1_19_3, 0x16 ), map( MINECRAFT_1_19_4, 0x17 ),
                    map( MINECRAFT_1_20_2, 0x19 ), map( MINECRAFT_1_20_3, 0x1A ) );
            TO_SERVER.registerPacket( PlayerPositionPacket.class, PlayerPositionPacket::new,
                    map( MINECRAFT_1_8, 0x04 ), map( MINECRAFT_1_9, 0x0C ), map( MINECRAFT_1_12, 0x0E ),
                    map( MINECRAFT_1_12_1, 0x0D ), map( MINECRAFT_1_13, 0x10 ), map( MINECRAFT_1_14, 0x11 ),
                    map( MINECRAFT_1_16, 0x12 ), map( MINECRAFT_1_17, 0x11 ), map( MINECRAFT_1_19, 0x13 ),
                    map( MINECRAFT_1_19_1, 0x14 ), map( MINECRAFT_1_19_3, 0x13 ), map( MINECRAFT_1_19_4, 0x14 ),
                    map( MINECRAFT_1_20_2, 0x16 ), map( MINECRAFT_1_20_3, 0x17 ) );
            TO_SERVER.registerPacket( PlayerPositionAndLookPacket.class, PlayerPositionAndLookPacket::new,
                    map( MINECRAFT_1_8, 0x06 ), map( MINECRAFT_1_9, 0x0D ), map( MINECRAFT_1_12, 0x0F ),
                    map( MINECRAFT_1_12_1, 0x0E ), map( MINECRAFT_1_13, 0x11 ), map( MINECRAFT_1_14, 0x12 ),
                    map( MINECRAFT_1_16, 0x13 ), map( MINECRAFT_1_17, 0x12 ), map( MINECRAFT_1_19, 0x14 ),
                    map( MINECRAFT_1_19_1, 0x15 ), map( MINECRAFT_1_19_3, 0x14 ), map( MINECRAFT_1_19_4, 0x15 ),
                    map( MINECRAFT_1_20_2, 0x17 ), map( MINECRAFT_1_20_3, 0x18 ) );
            TO_SERVER.registerPacket( PlayerLookPacket.class, PlayerLookPacket::new,
                    map( MINECRAFT_1_8, 0x05 ), map( MINECRAFT_1_9, 0x0E ), map( MINECRAFT_1_12, 0x10 ),
                    map( MINECRAFT_1_12_1, 0x0F ), map( MINECRAFT_1_13, 0x12 ), map( MINECRAFT_1_14, 0x13 ),
                    map( MINECRAFT_1_16, 0x14 ), map( MINECRAFT_1_17, 0x13 ), map( MINECRAFT_1_19, 0x15 ),
                    map( MINECRAFT_1_19_1, 0x16 ), map( MINECRAFT_1_19_3, 0x15 ), map( MINECRAFT_1_19_4, 0x16 ),
                    map( MINECRAFT_1_20_2, 0x18 ), map( MINECRAFT_1_20_3, 0x19 ) );
            TO_SERVER.registerPacket( TeleportConfirmPacket.class, TeleportConfirmPacket::new,
                    map( MINECRAFT_1_9, 0x00 ) );
            TO_SERVER.registerPacket( EntityInteractPacket.class, EntityInteractPacket::new,
                    map( MINECRAFT_1_8, 0x02 ), map( MINECRAFT_1_9, 0x0A ), map( MINECRAFT_1_12, 0x0B ),
                    map( MINECRAFT_1_12_1, 0x0A ), map( MINECRAFT_1_13, 0x0D ), map( MINECRAFT_1_14, 0x0E ),
                    map( MINECRAFT_1_17, 0x0D ), map( MINECRAFT_1_19, 0x0F ), map( MINECRAFT_1_19_1, 0x10 ),
                    map( MINECRAFT_1_19_3, 0x0F ), map( MINECRAFT_1_19_4, 0x10 ), map( MINECRAFT_1_20_2, 0x12 ),
                    map( MINECRAFT_1_20_3, 0x13 ) );
            // The answer to PingTransactionPacket: the window confirmation before 1.17, the pong
            // from 1.17.
            TO_SERVER.registerPacket( PongTransactionPacket.class, PongTransactionPacket::new,
                    map( MINECRAFT_1_8, 0x0F ), map( MINECRAFT_1_9, 0x05 ), map( MINECRAFT_1_12, 0x06 ),
                    map( MINECRAFT_1_12_1, 0x05 ), map( MINECRAFT_1_13, 0x06 ), map( MINECRAFT_1_14, 0x07 ),
                    map( MINECRAFT_1_17, 0x1D ), map( MINECRAFT_1_19, 0x1F ), map( MINECRAFT_1_19_1, 0x20 ),
                    map( MINECRAFT_1_19_3, 0x1F ), map( MINECRAFT_1_19_4, 0x20 ), map( MINECRAFT_1_20_2, 0x23 ),
                    map( MINECRAFT_1_20_3, 0x24 ) );

            TO_CLIENT.registerPacket( LoginPacket.class, null,
                    map( MINECRAFT_1_8, 0x01 ), map( MINECRAFT_1_9, 0x23 ), map( MINECRAFT_1_13, 0x25 ),
                    map( MINECRAFT_1_15, 0x26 ), map( MINECRAFT_1_16, 0x25 ), map( MINECRAFT_1_16_2, 0x24 ),
                    map( MINECRAFT_1_17, 0x26 ), map( MINECRAFT_1_19, 0x23 ), map( MINECRAFT_1_19_1, 0x25 ),
                    map( MINECRAFT_1_19_3, 0x24 ), map( MINECRAFT_1_19_4, 0x28 ), map( MINECRAFT_1_20_2, 0x29 ) );
            TO_CLIENT.registerPacket( DefaultSpawnPositionPacket.class, null,
                    map( MINECRAFT_1_8, 0x05 ), map( MINECRAFT_1_9, 0x43 ), map( MINECRAFT_1_12, 0x45 ),
                    map( MINECRAFT_1_12_1, 0x46 ), map( MINECRAFT_1_13, 0x49 ), map( MINECRAFT_1_14, 0x4D ),
                    map( MINECRAFT_1_15, 0x4E ), map( MINECRAFT_1_16, 0x42 ), map( MINECRAFT_1_17, 0x4B ),
                    map( MINECRAFT_1_19, 0x4A ), map( MINECRAFT_1_19_1, 0x4D ), map( MINECRAFT_1_19_3, 0x4C ),
                    map( MINECRAFT_1_19_4, 0x50 ), map( MINECRAFT_1_20_2, 0x52 ), map( MINECRAFT_1_20_3, 0x54 ) );
            TO_CLIENT.registerPacket( EntityEffectPacket.class, null,
                    map( MINECRAFT_1_8, 0x1D ), map( MINECRAFT_1_9, 0x4C ), map( MINECRAFT_1_9_4, 0x4B ),
                    map( MINECRAFT_1_12, 0x4E ), map( MINECRAFT_1_12_1, 0x4F ), map( MINECRAFT_1_13, 0x53 ),
                    map( MINECRAFT_1_14, 0x59 ), map( MINECRAFT_1_15, 0x5A ), map( MINECRAFT_1_16, 0x59 ),
                    map( MINECRAFT_1_17, 0x64 ), map( MINECRAFT_1_18, 0x65 ), map( MINECRAFT_1_19, 0x66 ),
                    map( MINECRAFT_1_19_1, 0x69 ), map( MINECRAFT_1_19_3, 0x68 ), map( MINECRAFT_1_19_4, 0x6C ),
                    map( MINECRAFT_1_20_2, 0x6E ), map( MINECRAFT_1_20_3, 0x72 ) );
            TO_CLIENT.registerPacket( RemoveEntityEffectPacket.class, null,
                    map( MINECRAFT_1_8, 0x1E ), map( MINECRAFT_1_9, 0x31 ), map( MINECRAFT_1_12, 0x32 ),
                    map( MINECRAFT_1_12_1, 0x33 ), map( MINECRAFT_1_13, 0x36 ), map( MINECRAFT_1_14, 0x38 ),
                    map( MINECRAFT_1_15, 0x39 ), map( MINECRAFT_1_16, 0x38 ), map( MINECRAFT_1_16_2, 0x37 ),
                    map( MINECRAFT_1_17, 0x3B ), map( MINECRAFT_1_19, 0x39 ), map( MINECRAFT_1_19_1, 0x3C ),
                    map( MINECRAFT_1_19_3, 0x3B ), map( MINECRAFT_1_19_4, 0x3F ), map( MINECRAFT_1_20_2, 0x41 ) );
            TO_CLIENT.registerPacket( SetSlotPacket.class, null,
                    map( MINECRAFT_1_8, 0x2F ), map( MINECRAFT_1_9, 0x16 ), map( MINECRAFT_1_13, 0x17 ),
                    map( MINECRAFT_1_14, 0x16 ), map( MINECRAFT_1_15, 0x17 ), map( MINECRAFT_1_16, 0x16 ),
                    map( MINECRAFT_1_16_2, 0x15 ), map( MINECRAFT_1_17, 0x16 ), map( MINECRAFT_1_19, 0x13 ),
                    map( MINECRAFT_1_19_3, 0x12 ), map( MINECRAFT_1_19_4, 0x14 ), map( MINECRAFT_1_20_2, 0x15 ) );
            TO_CLIENT.registerPacket( GameEventPacket.class, null,
                    map( MINECRAFT_1_8, 0x2B ), map( MINECRAFT_1_9, 0x1E ), map( MINECRAFT_1_13, 0x20 ),
                    map( MINECRAFT_1_14, 0x1E ), map( MINECRAFT_1_15, 0x1F ), map( MINECRAFT_1_16, 0x1E ),
                    map( MINECRAFT_1_16_2, 0x1D ), map( MINECRAFT_1_17, 0x1E ), map( MINECRAFT_1_19, 0x1B ),
                    map( MINECRAFT_1_19_1, 0x1D ), map( MINECRAFT_1_19_3, 0x1C ), map( MINECRAFT_1_19_4, 0x1F ),
                    map( MINECRAFT_1_20_2, 0x20 ) );
            TO_CLIENT.registerPacket( BlockUpdatePacket.class, null,
                    map( MINECRAFT_1_8, 0x23 ), map( MINECRAFT_1_9, 0x0B ), map( MINECRAFT_1_15, 0x0C ),
                    map( MINECRAFT_1_16, 0x0B ), map( MINECRAFT_1_17, 0x0C ), map( MINECRAFT_1_19, 0x09 ),
                    map( MINECRAFT_1_19_4, 0x0A ), map( MINECRAFT_1_20_2, 0x09 ) );
            TO_CLIENT.registerPacket( MultiBlockUpdatePacket.class, null,
                    map( MINECRAFT_1_8, 0x22 ), map( MINECRAFT_1_9, 0x10 ), map( MINECRAFT_1_13, 0x0F ),
                    map( MINECRAFT_1_15, 0x10 ), map( MINECRAFT_1_16, 0x0F ), map( MINECRAFT_1_16_2, 0x3B ),
                    map( MINECRAFT_1_17, 0x3F ), map( MINECRAFT_1_19, 0x3D ), map( MINECRAFT_1_19_1, 0x40 ),
                    map( MINECRAFT_1_19_3, 0x3F ), map( MINECRAFT_1_19_4, 0x43 ), map( MINECRAFT_1_20_2, 0x45 ),
                    map( MINECRAFT_1_20_3, 0x47 ) );
            TO_CLIENT.registerPacket( MapDataPacket.class, null,
                    map( MINECRAFT_1_8, 0x34 ), map( MINECRAFT_1_9, 0x24 ), map( MINECRAFT_1_13, 0x26 ),
                    map( MINECRAFT_1_15, 0x27 ), map( MINECRAFT_1_16, 0x26 ), map( MINECRAFT_1_16_2, 0x25 ),
                    map( MINECRAFT_1_17, 0x27 ), map( MINECRAFT_1_19, 0x24 ), map( MINECRAFT_1_19_1, 0x26 ),
                    map( MINECRAFT_1_19_3, 0x25 ), map( MINECRAFT_1_19_4, 0x29 ), map( MINECRAFT_1_20_2, 0x2A ) );
            TO_CLIENT.registerPacket( SpawnEntityPacket.class, null,
                    map( MINECRAFT_1_8, 0x0E ), map( MINECRAFT_1_9, 0x00 ), map( MINECRAFT_1_19_4, 0x01 ) );
            TO_CLIENT.registerPacket( SetEntityMetadataPacket.class, null,
                    map( MINECRAFT_1_8, 0x1C ), map( MINECRAFT_1_9, 0x39 ), map( MINECRAFT_1_12, 0x3B ),
                    map( MINECRAFT_1_12_1, 0x3C ), map( MINECRAFT_1_13, 0x3F ), map( MINECRAFT_1_14, 0x43 ),
                    map( MINECRAFT_1_15, 0x44 ), map( MINECRAFT_1_17, 0x4D ), map( MINECRAFT_1_19_1, 0x50 ),
                    map( MINECRAFT_1_19_3, 0x4E ), map( MINECRAFT_1_19_4, 0x52 ), map( MINECRAFT_1_20_2, 0x54 ),
                    map( MINECRAFT_1_20_3, 0x56 ) );

            TO_CLIENT.registerPacket( EmptyChunkPacket.class, null,
                    map( MINECRAFT_1_8, 0x21 ), map( MINECRAFT_1_9, 0x20 ), map( MINECRAFT_1_13, 0x22 ),
                    map( MINECRAFT_1_14, 0x21 ), map( MINECRAFT_1_15, 0x22 ), map( MINECRAFT_1_16, 0x21 ),
                    map( MINECRAFT_1_16_2, 0x20 ), map( MINECRAFT_1_17, 0x22 ), map( MINECRAFT_1_19, 0x1F ),
                    map( MINECRAFT_1_19_1, 0x21 ), map( MINECRAFT_1_19_3, 0x20 ), map( MINECRAFT_1_19_4, 0x24 ),
                    map( MINECRAFT_1_20_2, 0x25 ) );
            // The packet exists from 1.14 on; the cache encodes it for every version, and the
            // connector sends it from 1.14 only, so older versions share the 1.14 id.
            TO_CLIENT.registerPacket( SetCenterChunkPacket.class, null,
                    map( MINECRAFT_1_8, 0x40 ), map( MINECRAFT_1_15, 0x41 ), map( MINECRAFT_1_16, 0x40 ),
                    map( MINECRAFT_1_17, 0x49 ), map( MINECRAFT_1_19, 0x48 ), map( MINECRAFT_1_19_1, 0x4B ),
                    map( MINECRAFT_1_19_3, 0x4A ), map( MINECRAFT_1_19_4, 0x4E ), map( MINECRAFT_1_20_2, 0x50 ),
                    map( MINECRAFT_1_20_3, 0x52 ) );
            TO_CLIENT.registerPacket( TimeUpdatePacket.class, null,
                    map( MINECRAFT_1_8, 0x03 ), map( MINECRAFT_1_9, 0x44 ), map( MINECRAFT_1_12, 0x46 ),
                    map( MINECRAFT_1_12_1, 0x47 ), map( MINECRAFT_1_13, 0x4A ), map( MINECRAFT_1_14, 0x4E ),
                    map( MINECRAFT_1_15, 0x4F ), map( MINECRAFT_1_16, 0x4E ), map( MINECRAFT_1_17, 0x58 ),
                    map( MINECRAFT_1_18, 0x59 ), map( MINECRAFT_1_19_1, 0x5C ), map( MINECRAFT_1_19_3, 0x5A ),
                    map( MINECRAFT_1_19_4, 0x5E ), map( MINECRAFT_1_20_2, 0x60 ), map( MINECRAFT_1_20_3, 0x62 ) );
            TO_CLIENT.registerPacket( PlayerAbilitiesPacket.class, null,
                    map( MINECRAFT_1_8, 0x39 ), map( MINECRAFT_1_9, 0x2B ), map( MINECRAFT_1_12_1, 0x2C ),
                    map( MINECRAFT_1_13, 0x2E ), map( MINECRAFT_1_14, 0x31 ), map( MINECRAFT_1_15, 0x32 ),
                    map( MINECRAFT_1_16, 0x31 ), map( MINECRAFT_1_16_2, 0x30 ), map( MINECRAFT_1_17, 0x32 ),
                    map( MINECRAFT_1_19, 0x2F ), map( MINECRAFT_1_19_1, 0x31 ), map( MINECRAFT_1_19_3, 0x30 ),
                    map( MINECRAFT_1_19_4, 0x34 ), map( MINECRAFT_1_20_2, 0x36 ) );
            TO_CLIENT.registerPacket( SynchronizePlayerPositionPacket.class, null,
                    map( MINECRAFT_1_8, 0x08 ), map( MINECRAFT_1_9, 0x2E ), map( MINECRAFT_1_12_1, 0x2F ),
                    map( MINECRAFT_1_13, 0x32 ), map( MINECRAFT_1_14, 0x35 ), map( MINECRAFT_1_15, 0x36 ),
                    map( MINECRAFT_1_16, 0x35 ), map( MINECRAFT_1_16_2, 0x34 ), map( MINECRAFT_1_17, 0x38 ),
                    map( MINECRAFT_1_19, 0x36 ), map( MINECRAFT_1_19_1, 0x39 ), map( MINECRAFT_1_19_3, 0x38 ),
                    map( MINECRAFT_1_19_4, 0x3C ), map( MINECRAFT_1_20_2, 0x3E ) );
            TO_CLIENT.registerPacket( PlayerInfoPacket.class, null,
                    map( MINECRAFT_1_8, 0x38 ), map( MINECRAFT_1_9, 0x2D ), map( MINECRAFT_1_12_1, 0x2E ),
                    map( MINECRAFT_1_13, 0x30 ), map( MINECRAFT_1_14, 0x33 ), map( MINECRAFT_1_15, 0x34 ),
                    map( MINECRAFT_1_16, 0x33 ), map( MINECRAFT_1_16_2, 0x32 ), map( MINECRAFT_1_17, 0x36 ),
                    map( MINECRAFT_1_19, 0x34 ), map( MINECRAFT_1_19_1, 0x37 ), map( MINECRAFT_1_19_3, 0x36 ),
                    map( MINECRAFT_1_19_4, 0x3A ), map( MINECRAFT_1_20_2, 0x3C ) );
            TO_CLIENT.registerPacket( SetExperiencePacket.class, null,
                    map( MINECRAFT_1_8, 0x1F ), map( MINECRAFT_1_9, 0x3D ), map( MINECRAFT_1_12, 0x3F ),
                    map( MINECRAFT_1_12_1, 0x40 ), map( MINECRAFT_1_13, 0x43 ), map( MINECRAFT_1_14, 0x47 ),
                    map( MINECRAFT_1_15, 0x48 ), map( MINECRAFT_1_17, 0x51 ), map( MINECRAFT_1_19_1, 0x54 ),
                    map( MINECRAFT_1_19_3, 0x52 ), map( MINECRAFT_1_19_4, 0x56 ), map( MINECRAFT_1_20_2, 0x58 ),
                    map( MINECRAFT_1_20_3, 0x5A ) );
            // The window confirmation before 1.17, the ping from 1.17.
            TO_CLIENT.registerPacket( PingTransactionPacket.class, null,
                    map( MINECRAFT_1_8, 0x32 ), map( MINECRAFT_1_9, 0x11 ), map( MINECRAFT_1_13, 0x12 ),
                    map( MINECRAFT_1_15, 0x13 ), map( MINECRAFT_1_16, 0x12 ), map( MINECRAFT_1_16_2, 0x11 ),
                    map( MINECRAFT_1_17, 0x30 ), map( MINECRAFT_1_19, 0x2D ), map( MINECRAFT_1_19_1, 0x2F ),
                    map( MINECRAFT_1_19_3, 0x2E ), map( MINECRAFT_1_19_4, 0x32 ), map( MINECRAFT_1_20_2, 0x33 ) );
            // The chat packet up to 1.18.2, the system chat from 1.19.
            TO_CLIENT.registerPacket( UniversalChatPacket.class, null,
                    map( MINECRAFT_1_8, 0x02 ), map( MINECRAFT_1_9, 0x0F ), map( MINECRAFT_1_13, 0x0E ),
                    map( MINECRAFT_1_15, 0x0F ), map( MINECRAFT_1_16, 0x0E ), map( MINECRAFT_1_17, 0x0F ),
                    map( MINECRAFT_1_19, 0x5F ), map( MINECRAFT_1_19_1, 0x62 ), map( MINECRAFT_1_19_3, 0x60 ),
                    map( MINECRAFT_1_19_4, 0x64 ), map( MINECRAFT_1_20_2, 0x67 ), map( MINECRAFT_1_20_3, 0x69 ) );
            TO_CLIENT.registerPacket( RemoveEntitiesPacket.class, null,
                    map( MINECRAFT_1_8, 0x13 ), map( MINECRAFT_1_9, 0x30 ), map( MINECRAFT_1_12, 0x31 ),
                    map( MINECRAFT_1_12_1, 0x32 ), map( MINECRAFT_1_13, 0x35 ), map( MINECRAFT_1_14, 0x37 ),
                    map( MINECRAFT_1_15, 0x38 ), map( MINECRAFT_1_16, 0x37 ), map( MINECRAFT_1_16_2, 0x36 ),
                    map( MINECRAFT_1_17, 0x3A ), map( MINECRAFT_1_19, 0x38 ), map( MINECRAFT_1_19_1, 0x3B ),
                    map( MINECRAFT_1_19_3, 0x3A ), map( MINECRAFT_1_19_4, 0x3E ), map( MINECRAFT_1_20_2, 0x40 ) );
        }
    },
    /**
     * The fork's configuration state (1.20.2 on) for a player entering the virtual world.
     */
    CONFIGURATION_FILTER
    {

        {
            registerConfiguration( this, MINECRAFT_1_8 );
            TO_CLIENT.registerPacket( RegistryDataPacket.class, null, map( MINECRAFT_1_8, 0x05 ) );
        }
    };

    public static final int MAX_PACKET_ID = 0xFF;

    public final DirectionData TO_SERVER = new DirectionData( this, ProtocolConstants.Direction.TO_SERVER );
    public final DirectionData TO_CLIENT = new DirectionData( this, ProtocolConstants.Direction.TO_CLIENT );

    /**
     * The serverbound packets that GAME and FILTER share.
     */
    private static void registerGameServerbound(Protocol protocol)
    {
        DirectionData toServer = protocol.TO_SERVER;
        toServer.registerPacket( KeepAlive.class, KeepAlive::new,
                map( MINECRAFT_1_8, 0x00 ), map( MINECRAFT_1_9, 0x0B ), map( MINECRAFT_1_12, 0x0C ),
                map( MINECRAFT_1_12_1, 0x0B ), map( MINECRAFT_1_13, 0x0E ), map( MINECRAFT_1_14, 0x0F ),
                map( MINECRAFT_1_16, 0x10 ), map( MINECRAFT_1_17, 0x0F ), map( MINECRAFT_1_19, 0x11 ),
                map( MINECRAFT_1_19_1, 0x12 ), map( MINECRAFT_1_19_3, 0x11 ), map( MINECRAFT_1_19_4, 0x12 ),
                map( MINECRAFT_1_20_2, 0x14 ), map( MINECRAFT_1_20_3, 0x15 ) );
        toServer.registerPacket( Chat.class, Chat::new,
                map( MINECRAFT_1_8, 0x01 ), map( MINECRAFT_1_9, 0x02 ), map( MINECRAFT_1_12, 0x03 ),
                map( MINECRAFT_1_12_1, 0x02 ), map( MINECRAFT_1_14, 0x03 ), map( MINECRAFT_1_19, -1 ) );
        toServer.registerPacket( ClientCommand.class, ClientCommand::new,
                map( MINECRAFT_1_19, 0x03 ), map( MINECRAFT_1_19_1, 0x04 ) );
        toServer.registerPacket( ClientChat.class, ClientChat::new,
                map( MINECRAFT_1_19, 0x04 ), map( MINECRAFT_1_19_1, 0x05 ) );
        toServer.registerPacket( ClientSettings.class, ClientSettings::new,
                map( MINECRAFT_1_8, 0x15 ), map( MINECRAFT_1_9, 0x04 ), map( MINECRAFT_1_12, 0x05 ),
                map( MINECRAFT_1_12_1, 0x04 ), map( MINECRAFT_1_14, 0x05 ), map( MINECRAFT_1_19, 0x07 ),
                map( MINECRAFT_1_19_1, 0x08 ), map( MINECRAFT_1_19_3, 0x07 ), map( MINECRAFT_1_19_4, 0x08 ),
                map( MINECRAFT_1_20_2, 0x09 ) );
        toServer.registerPacket( PluginMessage.class, PluginMessage::new,
                map( MINECRAFT_1_8, 0x17 ), map( MINECRAFT_1_9, 0x09 ), map( MINECRAFT_1_12, 0x0A ),
                map( MINECRAFT_1_12_1, 0x09 ), map( MINECRAFT_1_13, 0x0A ), map( MINECRAFT_1_14, 0x0B ),
                map( MINECRAFT_1_17, 0x0A ), map( MINECRAFT_1_19, 0x0C ), map( MINECRAFT_1_19_1, 0x0D ),
                map( MINECRAFT_1_19_3, 0x0C ), map( MINECRAFT_1_19_4, 0x0D ), map( MINECRAFT_1_20_2, 0x0F ),
                map( MINECRAFT_1_20_3, 0x10 ) );
    }

    /**
     * The clientbound packets of GAME that the anti-bot writes: keep-alives, kicks and plugin
     * messages.
     */
    private static void registerGameClientbound(Protocol protocol)
    {
        DirectionData toClient = protocol.TO_CLIENT;
        toClient.registerPacket( KeepAlive.class, KeepAlive::new,
                map( MINECRAFT_1_8, 0x00 ), map( MINECRAFT_1_9, 0x1F ), map( MINECRAFT_1_13, 0x21 ),
                map( MINECRAFT_1_14, 0x20 ), map( MINECRAFT_1_15, 0x21 ), map( MINECRAFT_1_16, 0x20 ),
                map( MINECRAFT_1_16_2, 0x1F ), map( MINECRAFT_1_17, 0x21 ), map( MINECRAFT_1_19, 0x1E ),
                map( MINECRAFT_1_19_1, 0x20 ), map( MINECRAFT_1_19_3, 0x1F ), map( MINECRAFT_1_19_4, 0x23 ),
                map( MINECRAFT_1_20_2, 0x24 ) );
        toClient.registerPacket( Kick.class, Kick::new,
                map( MINECRAFT_1_8, 0x40 ), map( MINECRAFT_1_9, 0x1A ), map( MINECRAFT_1_13, 0x1B ),
                map( MINECRAFT_1_14, 0x1A ), map( MINECRAFT_1_15, 0x1B ), map( MINECRAFT_1_16, 0x1A ),
                map( MINECRAFT_1_16_2, 0x19 ), map( MINECRAFT_1_17, 0x1A ), map( MINECRAFT_1_19, 0x17 ),
                map( MINECRAFT_1_19_1, 0x19 ), map( MINECRAFT_1_19_3, 0x17 ), map( MINECRAFT_1_19_4, 0x1A ),
                map( MINECRAFT_1_20_2, 0x1B ) );
        toClient.registerPacket( PluginMessage.class, PluginMessage::new,
                map( MINECRAFT_1_8, 0x3F ), map( MINECRAFT_1_9, 0x18 ), map( MINECRAFT_1_13, 0x19 ),
                map( MINECRAFT_1_14, 0x18 ), map( MINECRAFT_1_15, 0x19 ), map( MINECRAFT_1_16, 0x18 ),
                map( MINECRAFT_1_16_2, 0x17 ), map( MINECRAFT_1_17, 0x18 ), map( MINECRAFT_1_19, 0x15 ),
                map( MINECRAFT_1_19_1, 0x16 ), map( MINECRAFT_1_19_3, 0x15 ), map( MINECRAFT_1_19_4, 0x17 ),
                map( MINECRAFT_1_20_2, 0x18 ) );
    }

    /**
     * The configuration state of 1.20.2 and 1.20.3, shared by CONFIGURATION and
     * CONFIGURATION_FILTER. The filter's clientbound packets are cached for every version, so
     * there they are mapped from the first one on (a client older than 1.20.2 never enters it).
     */
    private static void registerConfiguration(Protocol protocol, int clientboundFrom)
    {
        protocol.TO_SERVER.registerPacket( ClientSettings.class, ClientSettings::new, map( MINECRAFT_1_20_2, 0x00 ) );
        protocol.TO_SERVER.registerPacket( PluginMessage.class, PluginMessage::new, map( MINECRAFT_1_20_2, 0x01 ) );
        protocol.TO_SERVER.registerPacket( FinishConfiguration.class, FinishConfiguration::new, map( MINECRAFT_1_20_2, 0x02 ) );
        protocol.TO_SERVER.registerPacket( KeepAlive.class, KeepAlive::new, map( MINECRAFT_1_20_2, 0x03 ) );
        protocol.TO_CLIENT.registerPacket( PluginMessage.class, PluginMessage::new, map( clientboundFrom, 0x00 ) );
        protocol.TO_CLIENT.registerPacket( Kick.class, Kick::new, map( clientboundFrom, 0x01 ) );
        protocol.TO_CLIENT.registerPacket( FinishConfiguration.class, FinishConfiguration::new, map( clientboundFrom, 0x02 ) );
        protocol.TO_CLIENT.registerPacket( KeepAlive.class, KeepAlive::new, map( clientboundFrom, 0x03 ) );
    }

    private static ProtocolMapping map(int protocol, int id)
    {
        return new ProtocolMapping( protocol, id );
    }

    /**
     * From its protocol version on (up to the next mapping of the same packet) the packet has this
     * id; an id of -1 ends the packet's life.
     */
    private static final class ProtocolMapping
    {

        private final int protocolVersion;
        private final int packetID;

        private ProtocolMapping(int protocolVersion, int packetID)
        {
            this.protocolVersion = protocolVersion;
            this.packetID = packetID;
        }
    }

    /**
     * The packets of one version in one direction.
     */
    private static final class ProtocolData
    {

        private final Map<Class<? extends DefinedPacket>, Integer> packetMap = new HashMap<>();
        @SuppressWarnings("unchecked")
        private final Supplier<? extends DefinedPacket>[] packetConstructors = new Supplier[ MAX_PACKET_ID + 1 ];
    }

    public static final class DirectionData
    {

        private final Map<Integer, ProtocolData> protocols = new HashMap<>();
        private final Protocol protocolPhase;
        @Getter
        private final ProtocolConstants.Direction direction;

        public DirectionData(Protocol protocolPhase, ProtocolConstants.Direction direction)
        {
            this.protocolPhase = protocolPhase;
            this.direction = direction;
            for ( int protocol : ProtocolConstants.SUPPORTED_VERSION_IDS )
            {
                protocols.put( protocol, new ProtocolData() );
            }
        }

        /**
         * An unknown version gives null here in every state. The proxy's Protocol instead falls
         * back to the first registered version's data in every state except GAME. So for such a
         * version, createPacket throws and hasPacket gives false in states where the proxy would
         * use that data.
         */
        private ProtocolData getProtocolData(int version)
        {
            return protocols.get( version );
        }

        /**
         * The packet read for this id in this version, or null when the id is not one this state
         * reads (the handler then gets the raw bytes).
         */
        public final DefinedPacket createPacket(int id, int version)
        {
            ProtocolData protocolData = getProtocolData( version );
            if ( protocolData == null )
            {
                throw new BadPacketException( "Unsupported protocol version " + version );
            }
            if ( id < 0 || id > MAX_PACKET_ID )
            {
                throw new BadPacketException( "Packet with id " + id + " outside of range" );
            }
            Supplier<? extends DefinedPacket> constructor = protocolData.packetConstructors[id];
            return ( constructor == null ) ? null : constructor.get();
        }

        /**
         * A null constructor registers a packet that is only written.
         */
        private void registerPacket(Class<? extends DefinedPacket> packetClass, Supplier<? extends DefinedPacket> constructor, ProtocolMapping... mappings)
        {
            // Consecutive mappings are not checked here. The proxy's Protocol rejects two
            // consecutive mappings of a packet that give the same id.
            for ( int i = 0; i < mappings.length; i++ )
            {
                ProtocolMapping mapping = mappings[i];
                int end = ( i + 1 < mappings.length ) ? mappings[i + 1].protocolVersion : Integer.MAX_VALUE;
                if ( mapping.packetID < 0 )
                {
                    continue;
                }
                for ( int version : ProtocolConstants.SUPPORTED_VERSION_IDS )
                {
                    if ( version < mapping.protocolVersion || version >= end )
                    {
                        continue;
                    }
                    ProtocolData data = protocols.get( version );
                    data.packetMap.put( packetClass, mapping.packetID );
                    if ( constructor != null )
                    {
                        data.packetConstructors[mapping.packetID] = constructor;
                    }
                }
            }
        }

        public boolean hasPacket(Class<? extends DefinedPacket> packet, int version)
        {
            ProtocolData protocolData = getProtocolData( version );
            return protocolData != null && protocolData.packetMap.containsKey( packet );
        }

        public int getId(Class<? extends DefinedPacket> packet, int version)
        {
            ProtocolData protocolData = getProtocolData( version );
            Integer id = ( protocolData == null ) ? null : protocolData.packetMap.get( packet );
            if ( id == null )
            {
                throw new IllegalArgumentException( "Cannot get ID for packet " + packet + " in phase " + protocolPhase + " with direction " + direction + " in version " + version );
            }
            return id;
        }
    }
}
