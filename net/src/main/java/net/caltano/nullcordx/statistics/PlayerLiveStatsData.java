package net.caltano.nullcordx.statistics;

import lombok.Data;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * A player who watches live stats, and the line he chose; new viewers start on DEFAULT.
 */
@Data
public class PlayerLiveStatsData {
    private final String name;
    private final ProxiedPlayer player;
    private LiveStatsType type = LiveStatsType.DEFAULT;

    // Shown above the hotbar, so the line refreshes in place.
    public void sendMessage(BaseComponent component) {
        player.sendMessage(ChatMessageType.ACTION_BAR, component);
    }

    public boolean isConnected() {
        return player.isConnected();
    }
}
