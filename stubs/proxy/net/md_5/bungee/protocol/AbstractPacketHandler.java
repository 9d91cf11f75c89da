// Stand-in for the host proxy: takes the place of the served AbstractPacketHandler. Every handle
// method does nothing unless a handler overrides it; the fork adds the anti-bot's own packets.
package net.md_5.bungee.protocol;

import net.caltano.nullcordx.protocol.packets.EntityInteractPacket;
import net.caltano.nullcordx.protocol.packets.PlayerLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerOnGroundPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.PongTransactionPacket;
import net.caltano.nullcordx.protocol.packets.TeleportConfirmPacket;
import net.md_5.bungee.protocol.packet.*;

public abstract class AbstractPacketHandler
{

    public void handle(LegacyPing legacyPing) throws Exception
    {
    }

    public void handle(TabCompleteResponse tabCompleteResponse) throws Exception
    {
    }

    public void handle(PingPacket pingPacket) throws Exception
    {
    }

    public void handle(StatusRequest statusRequest) throws Exception
    {
    }

    public void handle(StatusResponse statusResponse) throws Exception
    {
    }

    public void handle(Handshake handshake) throws Exception
    {
    }

    public void handle(KeepAlive keepAlive) throws Exception
    {
    }

    public void handle(Login login) throws Exception
    {
    }

    public void handle(Chat chat) throws Exception
    {
    }

    public void handle(ClientChat clientChat) throws Exception
    {
    }

    public void handle(SystemChat systemChat) throws Exception
    {
    }

    public void handle(ClientCommand clientCommand) throws Exception
    {
    }

    public void handle(Respawn respawn) throws Exception
    {
    }

    public void handle(LoginRequest loginRequest) throws Exception
    {
    }

    public void handle(ClientSettings clientSettings) throws Exception
    {
    }

    public void handle(ClientStatus clientStatus) throws Exception
    {
    }

    public void handle(PlayerListItem playerListItem) throws Exception
    {
    }

    public void handle(PlayerListItemRemove playerListItemRemove) throws Exception
    {
    }

    public void handle(PlayerListItemUpdate playerListItemUpdate) throws Exception
    {
    }

    public void handle(PlayerListHeaderFooter playerListHeaderFooter) throws Exception
    {
    }

    public void handle(TabCompleteRequest tabCompleteRequest) throws Exception
    {
    }

    public void handle(ScoreboardObjective scoreboardObjective) throws Exception
    {
    }

    public void handle(ScoreboardScore scoreboardScore) throws Exception
    {
    }

    public void handle(ScoreboardScoreReset scoreboardScoreReset) throws Exception
    {
    }

    public void handle(EncryptionRequest encryptionRequest) throws Exception
    {
    }

    public void handle(ScoreboardDisplay scoreboardDisplay) throws Exception
    {
    }

    public void handle(Team team) throws Exception
    {
    }

    public void handle(Title title) throws Exception
    {
    }

    public void handle(Subtitle subtitle) throws Exception
    {
    }

    public void handle(TitleTimes titleTimes) throws Exception
    {
    }

    public void handle(ClearTitles clearTitles) throws Exception
    {
    }

    public void handle(PluginMessage pluginMessage) throws Exception
    {
    }

    public void handle(Kick kick) throws Exception
    {
    }

    public void handle(EncryptionResponse encryptionResponse) throws Exception
    {
    }

    public void handle(LoginSuccess loginSuccess) throws Exception
    {
    }

    public void handle(LegacyHandshake legacyHandshake) throws Exception
    {
    }

    public void handle(SetCompression setCompression) throws Exception
    {
    }

    public void handle(BossBar bossBar) throws Exception
    {
    }

    public void handle(LoginPayloadRequest loginPayloadRequest) throws Exception
    {
    }

    public void handle(LoginPayloadResponse loginPayloadResponse) throws Exception
    {
    }

    public void handle(EntityStatus entityStatus) throws Exception
    {
    }

    public void handle(Commands commands) throws Exception
    {
    }

    public void handle(ViewDistance viewDistance) throws Exception
    {
    }

    public void handle(GameState gameState) throws Exception
    {
    }

    public void handle(ServerData serverData) throws Exception
    {
    }

    public void handle(LoginAcknowledged loginAcknowledged) throws Exception
    {
    }

    public void handle(StartConfiguration startConfiguration) throws Exception
    {
    }

    public void handle(FinishConfiguration finishConfiguration) throws Exception
    {
    }

    public void handle(EntityRemoveEffect entityRemoveEffect) throws Exception
    {
    }

    public void handle(PlayerOnGroundPacket playerOnGroundPacket) throws Exception
    {
    }

    public void handle(PlayerPositionPacket playerPositionPacket) throws Exception
    {
    }

    public void handle(PlayerPositionAndLookPacket playerPositionAndLookPacket) throws Exception
    {
    }

    public void handle(PlayerLookPacket playerLookPacket) throws Exception
    {
    }

    public void handle(TeleportConfirmPacket teleportConfirmPacket) throws Exception
    {
    }

    public void handle(EntityInteractPacket entityInteractPacket) throws Exception
    {
    }

    public void handle(PongTransactionPacket pongTransactionPacket) throws Exception
    {
    }
}
