package net.caltano.nullcordx.api.checking;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.caltano.nullcordx.api.IChannelWrapper;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.config.messages.LanguageType;

/**
 * Wrapper for checking "Proxied" players
 */
public interface CheckingUser extends ProxiedPlayer {

    /**
     * Redeclared so the checking wrapper provides its own name.
     */
    @Override
    String getName();

    /**
     * Get player IP address
     *
     * @return ip address
     */
    String getIp();

    /**
     * Get user brand by minecraft channel name
     *
     * @return client brand
     */
    String getBrand();

    /**
     * Get the language the player's messages are sent in
     *
     * @return language type
     */
    LanguageType getLanguageType();

    /**
     * Get protocol version as integer by player connecting
     *
     * @return protocol version
     */
    int getProtocolVersion();

    /**
     * Check user is geyser or real java player
     *
     * @return is user geyser
     */
    boolean isGeyser();

    /**
     * Redeclared so connection state comes from the checking connection.
     */
    @Override
    boolean isConnected();

    /**
     * Get time in millis when user started joined
     *
     * @return join time
     */
    long getJoinTime();

    /**
     * Get time when verification check will timed out
     *
     * @return timeout time
     */
    long getTimeoutTime();

    /**
     * Complete checking with providing additional params
     *
     * @param kickType optional kick type to specify if the checking failed
     * @param reason   optional reason message to display if the checking failed
     */
    void completeChecking(KickType kickType, String reason);

    /**
     * Complete checking without providing additional params
     */
    default void completeChecking() {
        // Null kick type and reason mean a successful completion.
        this.completeChecking(null, null);
    }

    /**
     * Sends cached packet
     *
     * @param packet the packet to send
     */
    void sendCachedPacket(ByteBufPacket packet);

    /**
     * Sends cached packet with flush
     *
     * @param packet the packet to send with or without flush
     * @param flush  flush packet or no
     */
    void sendCachedPacket(ByteBufPacket packet, boolean flush);

    /**
     * Sends all cached packets
     *
     * @param packets the packets to send
     */
    void sendCachedPackets(Collection<ByteBufPacket> packets);

    /**
     * Sends all cached packets with flush
     *
     * @param packets the packets to send with or without flush
     * @param flush   boolean to flush packet or no
     */
    void sendCachedPackets(Collection<ByteBufPacket> packets, boolean flush);

    /**
     * Send cached packets with delay
     * This method sending single packet with ticks delay
     *
     * @param packet the packet
     * @param delay  time in ticks
     */
    void sendCachedPacketWithDelay(ByteBufPacket packet, int delay);

    /**
     * Kicks the user
     *
     * @param type   kick cause
     * @param reason cause message
     */
    void kick(KickType type, String reason);

    /**
     * Checks id user connection disconnected or no
     *
     * @return is disconnected
     */
    boolean isDisconnected();

    /**
     * Gets netty channel
     *
     * @return netty channel
     */
    IChannelWrapper getChannel();

    /**
     * Gets player ip address
     *
     * @return ip address
     */
    InetAddress getInetAddress();

    /**
     * Disables player falling
     */
    void disableFalling();

    /**
     * The sync flag picks whether the change is applied on the calling thread or scheduled.
     */
    void disableFalling(boolean sync);

    void allowFalling();

    void allowFalling(boolean sync);

    /**
     * Await for waiting teleport response from user
     */
    void awaitTeleportConfirm();

    /**
     * The runnable is kept in the TeleportWait and runs once the expected teleport is confirmed.
     */
    void awaitTeleportConfirm(Runnable future);

    /**
     * Pending teleport the user must confirm.
     */
    TeleportWait getWaitingTeleport();

    /**
     * Clears the pending teleport so a later confirmation no longer matches.
     */
    void resetTeleportConfirm();

    /**
     * Checking currently receiving this user's packets.
     */
    AbstractChecking getCurrentChecking();

    /**
     * A user under verification is never reported as Forge and has no mods.
     */
    @Override
    default boolean isForgeUser() {
        return false;
    }

    @Override
    default Map<String, String> getModList() {
        return Collections.emptyMap();
    }

    @Override
    default void setDisplayName(String name) {
        // Normal player actions are not supported during verification; callers must not treat a
        // checking user as a full player.
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessage(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessages(String... messages) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessage(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessage(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessage(ChatMessageType position, BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessage(ChatMessageType position, BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessage(UUID sender, BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendMessage(UUID sender, BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerInfo target) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerInfo target, ServerConnectEvent.Reason reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerInfo target, Callback<Boolean> callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerInfo target, Callback<Boolean> callback, boolean retry) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerInfo target, Callback<Boolean> callback, boolean retry, int connectTimeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerInfo target, Callback<Boolean> callback, boolean retry, ServerConnectEvent.Reason reason, int connectTimeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void connect(ServerConnectRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    default Server getServer() {
        // No backend server exists during verification, so null is returned rather than throwing.
        return null;
    }

    @Override
    default void sendData(String channel, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void chat(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    default ServerInfo getReconnectServer() {
        // Null because a user under verification has no reconnect server.
        return null;
    }

    @Override
    default void setReconnectServer(ServerInfo server) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void setTabHeader(BaseComponent header, BaseComponent footer) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void setTabHeader(BaseComponent[] header, BaseComponent[] footer) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void resetTabHeader() {
        throw new UnsupportedOperationException();
    }

    @Override
    default void sendTitle(Title title) {
        throw new UnsupportedOperationException();
    }

    @Override
    default Scoreboard getScoreboard() {
        // A fresh empty scoreboard on every call; changes to it are not kept.
        return new Scoreboard();
    }

    @Override
    default Collection<String> getGroups() {
        return Collections.emptyList();
    }

    @Override
    default void addGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void removeGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    /**
     * A checking user never holds any permission.
     */
    @Override
    default boolean hasPermission(String permission) {
        return false;
    }

    @Override
    default void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    default Collection<String> getPermissions() {
        return Collections.emptyList();
    }

    @Override
    default Connection.Unsafe unsafe() {
        // Packets sent through unsafe are silently discarded.
        return packet -> {
        };
    }

    /**
     * Cookie and transfer features are not available before verification ends.
     */
    @Override
    default CompletableFuture<byte[]> retrieveCookie(String cookie) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void storeCookie(String cookie, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void transfer(String host, int port) {
        throw new UnsupportedOperationException();
    }

}
