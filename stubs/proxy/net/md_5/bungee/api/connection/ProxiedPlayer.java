// Stand-in for the host proxy: the served ProxiedPlayer with the proxy's additions (forceClose,
// connect with retry and timeout, cookies and transfer).
package net.md_5.bungee.api.connection;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

public interface ProxiedPlayer extends Connection, CommandSender {

    enum ChatMode {
        SHOWN,
        COMMANDS_ONLY,
        HIDDEN
    }

    enum MainHand {
        LEFT,
        RIGHT
    }

    String getDisplayName();

    void setDisplayName(String name);

    void sendMessage(ChatMessageType position, BaseComponent... message);

    void sendMessage(ChatMessageType position, BaseComponent message);

    void sendMessage(UUID sender, BaseComponent... message);

    void sendMessage(UUID sender, BaseComponent message);

    void connect(ServerInfo target);

    void connect(ServerInfo target, ServerConnectEvent.Reason reason);

    void connect(ServerInfo target, Callback<Boolean> callback);

    void connect(ServerInfo target, Callback<Boolean> callback, boolean retry);

    void connect(ServerInfo target, Callback<Boolean> callback, boolean retry, int connectTimeout);

    void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason);

    void connect(ServerInfo target, Callback<Boolean> callback, boolean retry, ServerConnectEvent.Reason reason, int connectTimeout);

    void connect(ServerConnectRequest request);

    Server getServer();

    int getPing();

    void sendData(String channel, byte[] data);

    PendingConnection getPendingConnection();

    void chat(String message);

    ServerInfo getReconnectServer();

    void setReconnectServer(ServerInfo server);

    String getUUID();

    UUID getUniqueId();

    Locale getLocale();

    byte getViewDistance();

    ChatMode getChatMode();

    boolean hasChatColors();

    SkinConfiguration getSkinParts();

    MainHand getMainHand();

    void setTabHeader(BaseComponent header, BaseComponent footer);

    void setTabHeader(BaseComponent[] header, BaseComponent[] footer);

    void resetTabHeader();

    void sendTitle(Title title);

    boolean isForgeUser();

    Map<String, String> getModList();

    Scoreboard getScoreboard();

    /**
     * Closes the connection at once, without sending a kick packet; the reason is for the log.
     */
    void forceClose(String reason);

    CompletableFuture<byte[]> retrieveCookie(String cookie);

    void storeCookie(String cookie, byte[] data);

    void transfer(String host, int port);
}
