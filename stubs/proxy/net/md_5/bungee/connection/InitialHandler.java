// Stand-in for the host proxy: the handler of a client's connection from the handshake until the
// login is done. Only the part the project's anti-bot takes part in is kept: the handshake, the
// login request, the status ping (answered from the MOTD cache), the way into the anti-bot check
// and the way out of it. The legacy ping, the encryption and session sign-in and the connection to
// a backend server are not rebuilt.
package net.md_5.bungee.connection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.Getter;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.compress.PacketDecompressor;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.netty.PacketHandler;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.LoginRequest;
import net.md_5.bungee.protocol.packet.LoginSuccess;
import net.md_5.bungee.protocol.packet.PingPacket;
import net.md_5.bungee.protocol.packet.PluginMessage;
import net.md_5.bungee.protocol.packet.StatusRequest;
import net.md_5.bungee.protocol.packet.StatusResponse;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.AntiBotManagerImpl;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.blacklist.BlacklistManager;
import net.caltano.nullcordx.cache.CachedChangeableMotd;
import net.caltano.nullcordx.cache.CachedMotdManager;
import net.caltano.nullcordx.cache.MotdCacheType;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.checking.AntiBotCheckResult;
import net.caltano.nullcordx.api.checking.AntiBotCheckResultType;
import net.caltano.nullcordx.api.geyser.GeyserHookManager;

public class InitialHandler extends PacketHandler implements PendingConnection {

    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]+");

    protected final BungeeCord bungee;
    @Getter
    private final ListenerInfo listener;
    @Getter
    private ChannelWrapper ch;
    @Getter
    private Handshake handshake;
    @Getter
    private LoginRequest loginRequest;
    /**
     * The client's brand message, kept to be passed on.
     */
    @Getter
    private PluginMessage brandMessage;
    /**
     * The plugin channels the client registered, kept to be passed on.
     */
    private final Set<String> registeredChannels = new HashSet<>();
    private UUID uniqueId;
    private boolean onlineMode;
    /**
     * Set once the player has gone past the anti-bot, checked or not.
     */
    @Getter
    private boolean loginFinished;

    public InitialHandler(BungeeCord bungee, ListenerInfo listener) {
        this.bungee = bungee;
        this.listener = listener;
        this.onlineMode = bungee.config.isOnlineMode();
    }

    /**
     * Every new connection is counted; one from a banned or proxy-listed address is closed.
     */
    @Override
    public void connected(ChannelWrapper channel) throws Exception {
        this.ch = channel;
        StatisticsManagerImpl statistics = bungee.getNullCordX().getStatisticsManager();
        statistics.addConnectionPerSecond();
        statistics.getSpamStatistics().addCounterAndCheckAttack();
        BlacklistManager blacklist = bungee.getNullCordX().getBlacklistManager();
        // a channel with no IP address (a test's) has nothing to look up
        if (!(ch.getRemoteAddress() instanceof InetSocketAddress)) {
            return;
        }
        InetAddress address = getAddress().getAddress();
        if (blacklist.isBlacklisted(address) || blacklist.getProxyBlacklistManager().isBlacklisted(address)) {
            statistics.addBlockedConnectionPerSecond();
            ch.close();
        }
    }

    /**
     * An exception of a kind the settings list bans the address it came from; the client is told
     * what went wrong, or only that something did when the settings hide it.
     */
    @Override
    public void exception(Throwable t) throws Exception {
        BlacklistManager blacklist = bungee.getNullCordX().getBlacklistManager();
        if (blacklist.isBlacklistedException(t.getClass()) && ch.getRemoteAddress() instanceof InetSocketAddress) {
            blacklist.blackList(getAddress().getAddress(), t.getClass().getSimpleName());
        }
        if (ConfigSettings.IMP.HIDE_EXCEPTION_ON_CONNECTION_ERROR) {
            disconnect(bungee.getTranslationComponent("error_occurred_connection"));
            return;
        }
        disconnect(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Answers a status ping from the MOTD cache as its mode says (the favicon left out during a
     * ping attack when the settings say so); the address may then log in directly.
     */
    @Override
    public void handle(StatusRequest statusRequest) throws Exception {
        // This stub does not check the connection state, so every request is answered, while
        // BungeeCord refuses a status request it is not expecting.
        NullCordXImpl nullCordX = bungee.getNullCordX();
        InetAddress address = getAddress().getAddress();
        nullCordX.getStatisticsManager().addPingPerSecond();
        nullCordX.getStatisticsManager().getPingStatistics().addCounterAndCheckAttack();
        nullCordX.getAntiBotDirectConnection().add(address);
        CachedMotdManager motdManager = nullCordX.getCachedMotdManager();
        int version = getVersion();
        MotdCacheType type = motdManager.getType();
        if (type == MotdCacheType.FULL_CUSTOM || type == MotdCacheType.CACHE_PLUGINS_GLOBAL) {
            CachedChangeableMotd motd = motdManager.getMotdByProtocol(version);
            boolean hideFavicon = MotdSettings.IMP.MOTD.HIDE_FAVICON_ON_ATTACK && nullCordX.isUnderPingAttack();
            (hideFavicon ? motd.getMotdWithoutFavicon() : motd.getMotd()).writePacket(ch, version);
            ch.getHandle().flush();
            return;
        }
        ListenerInfo info = bungee.getConfig().getListenersList().get(0);
        ServerPing ping = new ServerPing(new ServerPing.Protocol(bungee.getNameWithVersion(), version),
                new ServerPing.Players(info.getMaxPlayers(), bungee.fakeOnlineCount(true), null),
                info.getMotd(), bungee.getConfig().getFaviconObject());
        bungee.getPluginManager().callEvent(new ProxyPingEvent(this, ping, (event, error) -> {
            if (type == MotdCacheType.CACHE_PLUGINS) {
                motdManager.addAndGetCachedMotdByIp(address, event.getResponse()).writePacket(ch, version);
                ch.getHandle().flush();
            } else {
                ch.write(new StatusResponse(bungee.gson.toJson(event.getResponse())));
            }
        }));
    }

    @Override
    public void handle(PingPacket ping) throws Exception {
        if (MotdSettings.IMP.MOTD.CLOSE_IF_TRY_CALCULATE_PING_ON_ATTACK && bungee.getNullCordX().isUnderPingAttack()) {
            ch.close();
            return;
        }
        ch.close(ping);
    }

    @Override
    public void handle(Handshake handshake) throws Exception {
        this.handshake = handshake;
        // a ping from a version the proxy does not speak is answered in the newest one it does
        List<Integer> versions = ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED;
        if (handshake.getRequestedProtocol() == 1 && !versions.contains(handshake.getProtocolVersion())) {
            handshake.setProtocolVersion(versions.get(versions.size() - 1));
        }
        // This stub lets a login from an unsupported version go on and treats any intent other
        // than 1 as login, while BungeeCord kicks the outdated client and refuses an unknown
        // intent.
        ch.setVersion(handshake.getProtocolVersion());
        ch.setProtocol(handshake.getRequestedProtocol() == 1 ? Protocol.STATUS : Protocol.LOGIN);
    }

    /**
     * This stub has no player-limit check and fires no PreLoginEvent, while BungeeCord does both
     * before the login goes on.
     */
    @Override
    public void handle(LoginRequest loginRequest) throws Exception {
        this.loginRequest = loginRequest;
        String name = loginRequest.getData();
        KickType refused = name.length() > ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT.MAX_PROTOCOL_LOGIN_NAME_LENGTH ? KickType.NAME_TOO_LONG
                : !VALID_NAME.matcher(name).matches() ? KickType.NAME_INVALID : null;
        NullCordXImpl nullCordX = bungee.getNullCordX();
        if (refused != null) {
            nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(nullCordX.getLanguageManager().getDefaultLanguage())
                    .sendKickPacket(refused, ch, Protocol.LOGIN, getVersion());
            return;
        }
        nullCordX.getAntiBotManager().handleLoginRequest(this);
    }

    /**
     * Reached when the anti-bot's quick checks let the login through: a player who needs a check
     * goes to the filter as the settings say, any other one logs in.
     */
    public void delayedHandleLoginRequest(NullCordXImpl nullCordX, AntiBotManagerImpl antiBotManager) {
        AntiBotCheckResult result = antiBotManager.isNeedCheck(this);
        if (result.isNeedCheck()) {
            antiBotManager.startConfiguredAntiBot(getName(), this, result);
            return;
        }
        // let in while there is no attack: cached as checked when the settings say so
        if (result == AntiBotCheckResultType.ALLOWED_DUE_TO_MODE && AntibotSettings.IMP.ANTIBOT.CONNECT_TO_FILTER_ONLY_ON_ATTACK.ALWAYS_CACHE) {
            nullCordX.getUserManager().saveCachedUser(getName(), getAddress().getAddress(), true).setAllowJoin(true);
        }
        sendLoginSuccess(getName());
        loginFinished = true;
    }

    /**
     * The usual login (no session sign-in here), then the check in the filter; a player who passes
     * goes on in the same connection.
     */
    public void startLoginProcessForAntiBot(String name, AntiBotCheckResult result) {
        connectToAntiBotFilter(name, result, false);
    }

    /**
     * Logs the client in to the anti-bot's virtual world: compression, login success, the filter's
     * protocol states, then the connector takes over the channel and spawns the player.
     */
    public void connectToAntiBotFilter(String name, AntiBotCheckResult result, boolean kickAfterComplete) {
        NullCordXImpl nullCordX = bungee.getNullCordX();
        int threshold = bungee.config.getCompressionThreshold();
        if (threshold >= 0) {
            nullCordX.getCachedPacketManager().getCachedSetCompression().writePacket(ch, getVersion());
            ch.setCompressionThreshold(threshold);
        }
        sendLoginSuccess(name);
        if (getVersion() >= ProtocolConstants.MINECRAFT_1_20_2) {
            ch.setEncodeProtocol(Protocol.CONFIGURATION_FILTER);
        } else {
            ch.setEncodeProtocol(Protocol.GAME);
            ch.setDecodeProtocol(Protocol.FILTER);
        }
        PacketDecompressor decompressor = ch.getHandle().pipeline().get(PacketDecompressor.class);
        if (decompressor != null) {
            decompressor.setChecking(true);
        }
        VirtualConnector connector = new VirtualConnector(name, this, result, kickAfterComplete, nullCordX);
        nullCordX.getUserManager().addConnection(connector);
        ch.getHandle().pipeline().get(HandlerBoss.class).setHandler(connector);
        connector.spawn();
    }

    /**
     * The checked player goes on with his login; the way on to a server is not part of this
     * stand-in.
     */
    public void endLoginProcessForAntibot(VirtualConnector connector) {
        ch.getHandle().pipeline().get(HandlerBoss.class).setHandler(this);
        ch.setDecodeProtocol(Protocol.GAME);
        loginFinished = true;
    }

    private void sendLoginSuccess(String name) {
        if (uniqueId == null) {
            uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        ch.write(new LoginSuccess(uniqueId, name, null));
    }

    /**
     * Keeps what is passed on to the server: the channels the client registers or unregisters and
     * its brand. True when the message is one of those.
     */
    public boolean relayMessageAndCheck(PluginMessage input) {
        String tag = input.getTag();
        if (tag.equals("REGISTER") || tag.equals("minecraft:register")) {
            Collections.addAll(registeredChannels, new String(input.getData(), StandardCharsets.UTF_8).split("\0"));
            return true;
        }
        if (tag.equals("UNREGISTER") || tag.equals("minecraft:unregister")) {
            for (String channel : new String(input.getData(), StandardCharsets.UTF_8).split("\0")) {
                registeredChannels.remove(channel);
            }
            return true;
        }
        if (tag.equals("MC|Brand") || tag.equals("minecraft:brand")) {
            brandMessage = input;
            return true;
        }
        return false;
    }

    public Set<String> getRegisteredChannels() {
        return Collections.unmodifiableSet(registeredChannels);
    }

    /**
     * The address the connection really comes from, before a PROXY protocol header; the address
     * in use when the channel has no IP address of its own.
     */
    public InetSocketAddress getTrueAddress() {
        SocketAddress address = ch.getTrueRemoteAddress();
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : getAddress();
    }

    @Override
    public boolean isGeyser() {
        InetSocketAddress address = getTrueAddress();
        return (address != null && bungee.getNullCordX().getGeyserIpAddresses().contains(address.getAddress()))
                || GeyserHookManager.getFloodgateDetector().isFloodgate(ch.getHandle());
    }

    @Override
    public String getName() {
        return loginRequest != null ? loginRequest.getData() : null;
    }

    @Override
    public int getVersion() {
        return handshake == null ? -1 : handshake.getProtocolVersion();
    }

    @Override
    public InetSocketAddress getVirtualHost() {
        return handshake == null ? null : InetSocketAddress.createUnresolved(handshake.getHost(), handshake.getPort());
    }

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) getSocketAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return ch.getRemoteAddress();
    }

    @Override
    public String getUUID() {
        UUID id = getUniqueId();
        // This stub keeps the dashes, while BungeeCord gives this UUID without them.
        return id == null ? null : id.toString();
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void setUniqueId(UUID uuid) {
        // This stub takes any value at any time, while BungeeCord allows it only in offline mode,
        // while the username is being handled.
        this.uniqueId = uuid;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public void setOnlineMode(boolean onlineMode) {
        // This stub allows it at any step, while BungeeCord allows it only while the username is
        // being handled.
        this.onlineMode = onlineMode;
    }

    @Override
    public boolean isLegacy() {
        // Always false in this stub, while BungeeCord gives true for a client that came through
        // the legacy ping.
        return false;
    }

    @Override
    public void disconnect(String reason) {
        disconnect(TextComponent.fromLegacy(reason));
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        disconnect(new TextComponent(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        Protocol state = ch.getEncodeProtocol();
        if (state == Protocol.LOGIN || state == Protocol.GAME || state == Protocol.CONFIGURATION) {
            ch.close(new Kick(reason));
        } else {
            ch.close();
        }
    }

    @Override
    public boolean isConnected() {
        return !ch.isClosed();
    }

    @Override
    public Unsafe unsafe() {
        return packet -> ch.write(packet);
    }

    @Override
    public String toString() {
        return "[" + (getName() != null ? getName() : getAddress()) + "] <-> InitialHandler";
    }
}
