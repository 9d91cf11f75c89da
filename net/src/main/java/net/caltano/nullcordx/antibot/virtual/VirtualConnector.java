package net.caltano.nullcordx.antibot.virtual;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.epoll.EpollSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import net.md_5.bungee.PlayerSkinConfiguration;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.compress.PacketDecompressor;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.netty.PacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientChat;
import net.md_5.bungee.protocol.packet.ClientCommand;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.FinishConfiguration;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.LoginAcknowledged;
import net.md_5.bungee.protocol.packet.PluginMessage;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.checklimiter.AntiBotCheckLimiter;
import net.caltano.nullcordx.antibot.virtual.ping.PingCheck;
import net.caltano.nullcordx.antibot.virtual.ping.PingResult;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.AbstractChecking;
import net.caltano.nullcordx.api.checking.AntiBotCheckResult;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.checking.ConditionData;
import net.caltano.nullcordx.api.checking.ConditionEvent;
import net.caltano.nullcordx.api.checking.ConditionType;
import net.caltano.nullcordx.api.checking.TeleportWait;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.database.CachedUserData;
import net.caltano.nullcordx.api.events.UserCheckedSuccessfullyEvent;
import net.caltano.nullcordx.api.events.UserFailedCheckEvent;
import net.caltano.nullcordx.api.utils.ProtocolVersion;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedPacketManagerImpl;
import net.caltano.nullcordx.cache.CachedPlayerInfo;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.protocol.packets.EntityInteractPacket;
import net.caltano.nullcordx.protocol.packets.PlayerLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerOnGroundPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionAndLookPacket;
import net.caltano.nullcordx.protocol.packets.PlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.PongTransactionPacket;
import net.caltano.nullcordx.protocol.packets.TeleportConfirmPacket;
import net.caltano.nullcordx.utils.InetSocketUtil;

/**
 * Equality and hash code use only the player name, so two connectors with the same name compare
 * equal even when they belong to different channels.
 */
@EqualsAndHashCode(of = "name")
@Getter
public class VirtualConnector extends PacketHandler implements CheckingUser {

    private final NullCordXImpl nullCordX;
    private final String name;
    private final InetAddress inetAddress;
    private final String ip;
    private final int protocolVersion;
    private final boolean geyser;
    private final AntiBotCheckResult antiBotCheckResult;
    private final long joinTime;
    private final ChannelWrapper channel;
    private final InitialHandler initialHandler;
    private final boolean kickAfterComplete;
    /**
     * Consumed one factory per check: the first next() happens in the constructor or in the
     * deferred client-settings callback, and later ones only in the NEXT branch of
     * completeCheckingPost after hasNext is checked.
     */
    private final Iterator<CheckingFactory> checkingFactoriesIterator;
    /**
     * Stays at Long.MAX_VALUE until performSpawn sets it to spawn time plus the Java or Bedrock
     * timeout; informTimeoutByExperience counts down against it.
     */
    private long timeoutTime = Long.MAX_VALUE;
    private AbstractChecking currentChecking = null;
    /**
     * Set by performSpawn when the first check must wait for ClientSettings; it runs once on the
     * next in-game ClientSettings and is then cleared.
     */
    private Runnable waitClientSettingsCallback = null;
    /**
     * Holds a completion deferred while a teleport confirm is outstanding; TeleportConfirm, or
     * PlayerPositionAndLook on protocol 47, runs it once and clears it. While it is set, further
     * completeChecking calls are ignored.
     */
    private Runnable waitTeleportConfirmCallback = null;
    private TeleportWait waitingTeleport = null;
    /**
     * Keeps only the plugin messages that initialHandler.relayMessageAndCheck refused;
     * handle(PluginMessage) kicks once the list grows past MAX_PLUGIN_MESSAGES_AMOUNT.
     */
    private final List<PluginMessage> pluginMessage = new ArrayList<>();
    private String brand = null;
    private UUID tabListUserNameUUID = null;
    /**
     * Running total of all plugin message sizes for this connection; it is never lowered, so the
     * byte cap applies to the whole session.
     */
    private int pluginMessagesBytes = 0;
    /**
     * For the wait timestamps here, zero means no reply is outstanding and a non-zero value is the
     * time the wait began; the matching handler resets it to zero when the packet arrives.
     */
    private long lastPluginMessageSend = 0;
    /**
     * Unlike the wait timestamps, this holds the time the last movement packet was received, and
     * playerPositionAndLookCheck kicks when it grows older than the receive timeout.
     */
    private long lastPlayerPositionSend = 0;
    private long lastClientSettingsSend = 0;
    private ClientSettings clientSettings = null;
    /**
     * Set when a KeepAlive is sent and reset to zero by handle(KeepAlive); a reply while it is
     * zero is treated as unsolicited and kicked.
     */
    private long lastKeepAliveSend = 0;
    private final PingCheck pingCheck;
    /**
     * Time the outstanding ping transaction was sent, or zero when none is pending;
     * handle(PongTransaction) rejects a pong while it is zero.
     */
    @Getter
    private long lastPingTransactionSend = 0;
    /**
     * Time of the last transaction send, used only to space transactions at least 2000 ms apart;
     * the constructor and performSpawn set it to the current time, so the first one goes out
     * roughly two seconds after spawn.
     */
    @Getter
    private long pingTransactionDelay = 0;
    @Getter
    private boolean disconnected = false;
    @Getter
    private boolean completed = false;
    /**
     * Set by both kick paths so disconnected() knows the close was server-initiated and skips its
     * "disconnected during" log.
     */
    @Getter
    private boolean kicked = false;
    @Getter
    private boolean configurationClientSettingsReceived = false;
    @Getter
    private boolean configurationPluginMessagesReceived = false;
    /**
     * True from LoginAcknowledged until both a ClientSettings and a PluginMessage have arrived;
     * while true those packets only feed checkConfigurationReceived.
     */
    @Getter
    private boolean waitConfigurationPackets = false;
    /**
     * True after the cached FinishConfiguration is sent and until the client answers with its own;
     * a FinishConfiguration at any other time is kicked.
     */
    @Getter
    private boolean expectFinish = false;
    /**
     * Timestamp of the last send done by sendCachedPacketWithDelay, which drops packets offered
     * before the delay has passed.
     */
    private long packetSendDelay;
    /**
     * Starts as the default language and is replaced when a ClientSettings locale matches a
     * LanguageType constant; it picks the language for the success and kick messages.
     */
    private LanguageType languageType;


    public VirtualConnector(String name, InitialHandler initialHandler, AntiBotCheckResult antiBotCheckResult, boolean kickAfterComplete, NullCordXImpl nullCordX) {
        this.name = name;
        this.antiBotCheckResult = antiBotCheckResult;
        this.nullCordX = nullCordX;
        this.channel = initialHandler.getCh();
        this.protocolVersion = initialHandler.getVersion();
        this.inetAddress = InetSocketUtil.getAddress(channel.getRemoteAddress());
        this.ip = inetAddress.getHostAddress();
        this.geyser = initialHandler.isGeyser();
        this.initialHandler = initialHandler;
        this.kickAfterComplete = kickAfterComplete;
        // The factory list depends on whether the connection is a Geyser one, and a fresh list is
        // created per connector, so each player walks the checks from the start.
        this.checkingFactoriesIterator = this.nullCordX.getCheckingFactories().getCurrentCheckingFactory(geyser).createNewCheckingFactoriesList().iterator();
        // This condition is the negation of the one in performSpawn, so currentChecking is already
        // set whenever that method's else branch calls onAdded(false); the factory list must hold
        // at least one entry here, otherwise next() throws NoSuchElementException.
        if (!AntibotSettings.IMP.ANTIBOT.WAIT_CLIENT_SETTINGS || protocolVersion >= 764) {
            this.currentChecking = checkingFactoriesIterator.next().createChecking(this, this.nullCordX);
        }
        this.pingCheck = this.nullCordX.getAntiBotManager().getPingCheckFactory().create();
        this.languageType = this.nullCordX.getLanguageManager().getDefaultLanguage();
        // All four timestamps share one clock reading, so the first delayed packet send and the
        // first ping transaction both wait their full interval measured from construction.
        this.packetSendDelay = this.pingTransactionDelay = this.lastPlayerPositionSend = this.joinTime = System.currentTimeMillis();
    }


    @Override
    public String getDisplayName() {
        // Read once into a local so the null test and the getName call use the same reference. The
        // result has the shape "[ip|name|protocol name|ping|check] <-> VirtualConnector", and the
        // ping and check parts are left out when they are null.
        AbstractChecking currentChecking = this.currentChecking;
        String pingDisplay = pingCheck.toDisplayString();
        return "[" + ip +
                "|" + name +
                "|" + ProtocolVersion.getProtocolName(protocolVersion) +
                (pingDisplay != null ? "|" + pingDisplay : "") +
                (currentChecking != null ? "|" + currentChecking.getName() : "") + "] <-> VirtualConnector";
    }

    @Override
    public int getPing() {
        return (int) pingCheck.getCurrentPing();
    }

    @Override
    public PendingConnection getPendingConnection() {
        return initialHandler;
    }

    @Override
    public String getUUID() {
        return initialHandler.getUUID();
    }

    @Override
    public UUID getUniqueId() {
        return initialHandler.getUniqueId();
    }

    @Override
    public Locale getLocale() {
        if (clientSettings == null) {
            return Locale.US;
        }
        // Client locales use an underscore, for example "en_us"; replacing it with a hyphen gives
        // "en-us", which forLanguageTag reads as language "en" with region "US". Before any
        // ClientSettings the result is Locale.US.
        return Locale.forLanguageTag(clientSettings.getLocale().replace('_', '-'));
    }

    @Override
    public byte getViewDistance() {
        if (clientSettings == null) {
            return 10;
        }
        return clientSettings.getViewDistance();
    }

    @Override
    public ProxiedPlayer.ChatMode getChatMode() {
        if (clientSettings == null) {
            return ProxiedPlayer.ChatMode.SHOWN;
        }
        ProxiedPlayer.ChatMode mode;
        // Flag 1 maps to COMMANDS_ONLY and 2 to HIDDEN; 0 and any other value fall back to SHOWN,
        // which is also the answer before settings arrive.
        switch (clientSettings.getChatFlags()) {
            case 1:
                mode = ProxiedPlayer.ChatMode.COMMANDS_ONLY;
                break;
            case 2:
                mode = ProxiedPlayer.ChatMode.HIDDEN;
                break;
            default:
                mode = ProxiedPlayer.ChatMode.SHOWN;
                break;
        }
        return mode;
    }

    @Override
    public boolean hasChatColors() {
        if (clientSettings == null) {
            return false;
        }
        return clientSettings.isChatColours();
    }

    @Override
    @Deprecated
    public SkinConfiguration getSkinParts() {
        if (clientSettings == null) {
            // 127 has all seven low bits set, so before any ClientSettings every skin part is
            // reported as enabled.
            return new PlayerSkinConfiguration((byte) 127);
        }
        return new PlayerSkinConfiguration(clientSettings.getSkinParts());
    }

    @Override
    public ProxiedPlayer.MainHand getMainHand() {
        if (clientSettings == null) {
            return ProxiedPlayer.MainHand.RIGHT;
        }
        // Only the value 1 means the right hand; any other value gives LEFT, and before settings
        // arrive the answer is RIGHT.
        return clientSettings.getMainHand() == 1 ? ProxiedPlayer.MainHand.RIGHT : ProxiedPlayer.MainHand.LEFT;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getBrand() {
        return brand;
    }

    @Override
    public InetSocketAddress getAddress() {
        return initialHandler.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return initialHandler.getSocketAddress();
    }

    @Override
    public boolean isConnected() {
        // Both the local flag and the channel state are checked, because the flag is also set by
        // kicks, completion and handler changes while the channel may still be open.
        return !disconnected && !channel.isClosed();
    }

    @Override
    public void exception(Throwable t) throws Exception {
        // Any pipeline exception ends the check silently: the channel is closed without a Kick
        // packet and further packets are refused by shouldHandle.
        disconnected = true;
        channel.close();
    }

    @Override
    public boolean shouldHandle(PacketWrapper packet) throws Exception {
        // Once disconnected is set by a kick, completion, handler change or exception, every later
        // packet is dropped before it reaches a handle method.
        return !disconnected;
    }

    @Override
    public void disconnected(ChannelWrapper channel) throws Exception {
        // Only client-side drops are logged here, because kicks already log through performKick or
        // disconnect and set kicked first.
        if (!kicked && nullCordX.canSendAntibotLog()) {
            nullCordX.sendAntibotLog(getDisplayName() + " disconnected during" + (currentChecking != null ? " " + currentChecking.getName() : "") + " check");
        }
        nullCordX.getUserManager().removeConnection(this);
        disconnected = true;
    }

    @Override
    public void handlerChanged() {
        // Marks this handler as finished so that shouldHandle refuses any packet still routed to
        // it after the pipeline switched handlers.
        disconnected = true;
    }

    @Override
    public void handle(Chat chat) throws Exception {
        if (currentChecking != null) {
            currentChecking.handle(chat);
        }
    }

    @Override
    public void handle(ClientChat chat) throws Exception {
        if (currentChecking != null) {
            currentChecking.handle(chat);
        }
    }

    @Override
    public void handle(ClientCommand command) throws Exception {
        if (currentChecking != null) {
            currentChecking.handle(command);
        }
    }

    @Override
    public void handle(ClientSettings settings) throws Exception {
        // Clearing the wait timestamp lets clientSettingsCheck pass on the next scheduled tick.
        lastClientSettingsSend = 0L;
        clientSettings = settings;
        try {
            // The locale is upper-cased with the root locale, for example "en_us" becomes "EN_US";
            // when no LanguageType constant has that name, valueOf throws and the previous
            // language stays in effect.
            languageType = LanguageType.valueOf(settings.getLocale().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
        }
        // During configuration the packet only counts toward the settings-plus-plugin-message gate
        // and is not passed to a check.
        if (waitConfigurationPackets) {
            configurationClientSettingsReceived = true;
            checkConfigurationReceived();
            return;
        }
        // Settings that arrive while still in configuration but after the gate closed
        // (FinishConfiguration sent, not yet answered) are stored but otherwise ignored.
        if (channel.getEncodeProtocol() == Protocol.CONFIGURATION_FILTER) {
            return;
        }
        // On older clients waiting for settings, this is what creates and starts the first check.
        startDelayedCheckIfNeed();
        if (currentChecking != null) {
            currentChecking.handle(settings);
        }
    }

    private void startDelayedCheckIfNeed() {
        if (waitClientSettingsCallback != null) {
            waitClientSettingsCallback.run();
            waitClientSettingsCallback = null;
        }
    }

    @Override
    public void handle(KeepAlive keepAlive) throws Exception {
        // A zero timestamp means no KeepAlive is outstanding, so any reply is unsolicited.
        if (lastKeepAliveSend == 0) {
            kick(KickType.PING, "Unexpected KeepAlive");
            return;
        }
        if (keepAlive.getRandomId() != nullCordX.getCheckingFactories().getKeepAliveId()) {
            kick(KickType.PING, "KeepAlive mismatch");
            return;
        }
        // Ping is the wall-clock time between send and reply; a KeepAlive sent at 1000 ms and
        // answered at 1080 ms gives 80, and zeroing the timestamp lets keepAliveCheckAndSend send
        // the next one.
        long ping = System.currentTimeMillis() - lastKeepAliveSend;
        lastKeepAliveSend = 0L;
        Long pingResult = pingCheck.onPingReceived(ping);
        // A null result from the ping check skips the high-ping test for this reply.
        if (pingResult != null && nullCordX.getAntiBotManager().checkBigPing(pingResult)) {
            kick(KickType.PING, "Too high ping");
            return;
        }

        // The kernel's TCP round-trip time is compared with the application-level ping: for
        // example 80 ms against 30 ms gives a difference of 50, which checkBigPingAdvanced judges.
        // The test is skipped when either side is null.
        Long currentRtt = getCurrentRTT();
        if (currentRtt != null) {
            Long secondPingResult = pingCheck.onSecondPingReceived(currentRtt);
            if (secondPingResult != null && pingResult != null &&
                    nullCordX.getAntiBotManager().checkBigPingAdvanced(Math.abs(pingResult - secondPingResult))) {
                kick(KickType.PING, "Too big difference in ping");
                return;
            }
        }

        if (currentChecking != null) {
            currentChecking.handle(keepAlive);
        }
    }

    @Override
    public void handle(PluginMessage pluginMessage) throws Exception {
        // Any plugin message clears the pending plugin-message wait, whether or not it is relayed.
        lastPluginMessageSend = 0L;
        // Sizes accumulate across all messages, so many small messages can also trip the byte
        // limit.
        pluginMessagesBytes += pluginMessage.calculatePacketSize();
        if (pluginMessagesBytes > AntibotSettings.IMP.ANTIBOT.MAX_PLUGIN_MESSAGES_BYTES) {
            kick(KickType.BIG_PACKET, "Too big plugin messages");
            return;
        }
        // Messages the InitialHandler refuses to relay are collected; a relayed one may be the
        // brand message, so the brand is decoded at that point.
        if (!initialHandler.relayMessageAndCheck(pluginMessage)) {
            this.pluginMessage.add(pluginMessage);
            if (this.pluginMessage.size() > AntibotSettings.IMP.ANTIBOT.MAX_PLUGIN_MESSAGES_AMOUNT) {
                kick(KickType.BIG_PACKET, "Too many plugin messages registered");
                return;
            }
        } else {
            checkAndSetBrand();
        }
        // During configuration a plugin message only completes its half of the gate and is not
        // forwarded to a check.
        if (waitConfigurationPackets) {
            configurationPluginMessagesReceived = true;
            checkConfigurationReceived();
            return;
        }
        if (channel.getEncodeProtocol() == Protocol.CONFIGURATION_FILTER) {
            return;
        }
        if (currentChecking != null) {
            currentChecking.handle(pluginMessage);
        }
    }

    private void checkAndSetBrand() {
        // The brand is decoded only once; later brand messages do not replace it.
        if (brand == null) {
            PluginMessage brandPluginMessage = initialHandler.getBrandMessage();
            if (brandPluginMessage != null) {
                // The brand payload is a protocol string, read with DefinedPacket.readString from
                // a buffer wrapped around the message data; the finally block releases the wrapper
                // even when decoding throws.
                ByteBuf byteBuf = Unpooled.wrappedBuffer(brandPluginMessage.getData());
                try {
                    brand = DefinedPacket.readString(byteBuf);
                    if (nullCordX.canSendDebugLog()) {
                        nullCordX.sendDebugLog("For player " + name + " decoded client brand: '" + brand + "'");
                    }
                } finally {
                    byteBuf.release();
                }
            }
        }
    }

    @Override
    public void handle(PlayerOnGroundPacket playerOnGroundPacket) throws Exception {
        if (currentChecking != null) {
            currentChecking.handle(playerOnGroundPacket);
        }
    }

    @Override
    public void handle(PlayerPositionPacket playerPositionPacket) throws Exception {
        // Each movement packet refreshes this timestamp, so the client has to keep sending
        // movement within PACKET_RECEIVE_TIMEOUT or playerPositionAndLookCheck kicks it.
        lastPlayerPositionSend = System.currentTimeMillis();
        if (currentChecking != null) {
            currentChecking.handle(playerPositionPacket);
        }
    }

    @Override
    public void handle(PlayerPositionAndLookPacket playerPositionAndLookPacket) throws Exception {
        lastPlayerPositionSend = System.currentTimeMillis();
        // teleportConfirmCheck skips versions at or below 47, so on version 47 a PositionAndLook
        // reply is what releases a completion deferred by completeChecking.
        if (protocolVersion == 47 && waitTeleportConfirmCallback != null) {
            waitTeleportConfirmCallback.run();
            waitTeleportConfirmCallback = null;
        }
        if (currentChecking != null) {
            currentChecking.handle(playerPositionAndLookPacket);
        }
    }

    @Override
    public void handle(PlayerLookPacket playerLookPacket) throws Exception {
        lastPlayerPositionSend = System.currentTimeMillis();
        if (currentChecking != null) {
            currentChecking.handle(playerLookPacket);
        }
    }

    @Override
    public void handle(TeleportConfirmPacket teleportConfirmPacket) throws Exception {
        TeleportWait waitingTeleport = this.waitingTeleport;
        // A confirm with no teleport awaited is unsolicited and ends the check.
        if (waitingTeleport == null) {
            kick(KickType.CHECKING_ERROR, "Unexpected TeleportConfirm");
            return;
        }
        if (!waitingTeleport.isCorrectId(teleportConfirmPacket.getTeleportId())) {
            kick(KickType.CHECKING_ERROR, "TeleportConfirm mismatch");
            return;
        }
        // The wait is cleared before the stored future runs, so a future that calls
        // awaitTeleportConfirm again registers a new wait that is not wiped out afterwards.
        resetTeleportConfirm();
        Runnable future = waitingTeleport.getFuture();
        if (future != null) {
            future.run();
        }
        // Runs a completion that completeChecking deferred because this teleport was still
        // outstanding; the callback re-checks disconnected on the event loop before finishing.
        if (waitTeleportConfirmCallback != null) {
            waitTeleportConfirmCallback.run();
            waitTeleportConfirmCallback = null;
        }
        if (currentChecking != null) {
            currentChecking.handle(teleportConfirmPacket);
        }
    }

    @Override
    public void awaitTeleportConfirm() {
        awaitTeleportConfirm(null);
    }

    @Override
    public void awaitTeleportConfirm(Runnable future) {
        // The expected id comes from the shared checking factories, and the current time is stored
        // so teleportConfirmCheck can time the reply out; a new call replaces any earlier wait.
        this.waitingTeleport = new TeleportWait(nullCordX.getCheckingFactories().getWaitingTeleportId(), future, System.currentTimeMillis());
    }

    @Override
    public void resetTeleportConfirm() {
        this.waitingTeleport = null;
    }

    @Override
    public void handle(EntityInteractPacket entityInteractPacket) throws Exception {
        if (currentChecking != null) {
            currentChecking.handle(entityInteractPacket);
        }
    }

    @Override
    public void handle(PongTransactionPacket pongTransactionPacket) throws Exception {
        // Every pong must answer a transaction this connector sent, and its id, window id 0 and
        // accepted flag must all match the cached transaction; any mismatch is kicked.
        if (lastPingTransactionSend == 0) {
            kick(KickType.PING, "Unexpected PongTransaction");
            return;
        }
        if (pongTransactionPacket.getId() != nullCordX.getCheckingFactories().getPingTransactionId()) {
            kick(KickType.PING, "PongTransaction id mismatch");
            return;
        }
        if (pongTransactionPacket.getWindowId() != 0) {
            kick(KickType.PING, "PongTransaction window id mismatch");
            return;
        }
        if (!pongTransactionPacket.isAccepted()) {
            kick(KickType.PING, "PongTransaction accepted mismatch");
            return;
        }
        // Clearing the timestamp lets pingTransactionCheckAndSend send the next transaction once
        // its 2000 ms spacing has passed.
        lastPingTransactionSend = 0L;
        if (currentChecking != null) {
            currentChecking.handle(pongTransactionPacket);
        }
    }

    @Override
    public void forceClose(String message) {
        // Forced closes are reported as oversized-packet kicks, so they go through performKick
        // with its event, kick packet and log.
        kick(KickType.BIG_PACKET, message);
    }

    @Override
    public void disconnect(String reason) {
        disconnect(TextComponent.fromLegacy(reason));
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        disconnect(TextComponent.fromArray(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        // kicked is set before the close so the disconnected() callback does not log a second
        // "disconnected during" line.
        kicked = true;
        channel.close(new Kick(reason));
        disconnected = true;
        if (nullCordX.canSendAntibotLog()) {
            nullCordX.sendAntibotLog(getDisplayName() + " kicked during connecting to a server: '" + TextComponent.toPlainText(reason) + "'");
        }
    }

    @Override
    public void handle(LoginAcknowledged loginAcknowledged) throws Exception {
        // Only the decode side is switched here; from now on ClientSettings and PluginMessage go
        // toward the configuration gate instead of a check.
        channel.setDecodeProtocol(Protocol.CONFIGURATION_FILTER);
        CachedPacketManagerImpl cachedPacketManager = nullCordX.getCachedPacketManager();
        sendCachedPacket(cachedPacketManager.getCachedPluginMessageByProtocol(Protocol.CONFIGURATION_FILTER));
        // The registry data is flushed so the client receives the configuration plugin message and
        // registries in one go before it answers.
        sendCachedPacket(cachedPacketManager.getCachedRegistryData(), true);
        waitConfigurationPackets = true;
        // Both waits start now, so the scheduled checks kick if either ClientSettings or
        // PluginMessage does not arrive within PACKET_RECEIVE_TIMEOUT.
        lastClientSettingsSend = lastPluginMessageSend = System.currentTimeMillis();
    }

    private void checkConfigurationReceived() {
        if (!waitConfigurationPackets) {
            return;
        }
        // Both packets must have arrived, in either order, before FinishConfiguration is sent; a
        // second call after the gate closed returns at the guard above.
        if (configurationClientSettingsReceived && configurationPluginMessagesReceived) {
            waitConfigurationPackets = false;
            sendCachedPacket(nullCordX.getCachedPacketManager().getCachedFinishConfiguration(), true);
            expectFinish = true;
        }
    }

    @Override
    public void handle(FinishConfiguration finishConfiguration) {
        if (!expectFinish) {
            kick(KickType.CHECKING_ERROR, "Unexpected FinishConfiguration");
            return;
        }
        // Switching to the game and filter protocols has to happen before performSpawn writes the
        // game packets.
        expectFinish = false;
        channel.setEncodeProtocol(Protocol.GAME);
        channel.setDecodeProtocol(Protocol.FILTER);
        performSpawn();
    }

    public void spawn() {
        if (nullCordX.canSendAntibotLog()) {
            nullCordX.sendAntibotLog(getDisplayName() + " joined to the filter. Reason: " + antiBotCheckResult.getMessage());
        }
        // Counting happens here for every spawned connector, including those that continue through
        // configuration before performSpawn.
        nullCordX.getStatisticsManager().getBotStatistics().addCounterAndCheckAttack();
        AntiBotCheckLimiter antiBotCheckLimiter = nullCordX.getAntiBotCheckLimiter();
        if (antiBotCheckLimiter.isEnabled()) {
            antiBotCheckLimiter.increaseOrAdd(inetAddress, name);
        }
        // Clients still in configuration are spawned later from handle(FinishConfiguration), so
        // performSpawn must not run twice.
        if (channel.getEncodeProtocol() == Protocol.CONFIGURATION_FILTER) {
            return;
        }
        performSpawn();
    }

    private void performSpawn() {
        CachedPacketManagerImpl cachedPacketManager = nullCordX.getCachedPacketManager();
        sendCachedPacket(cachedPacketManager.getCachedJoin());
        sendCachedPacket(cachedPacketManager.getCachedDefaultSpawnPosition());
        // Newer clients already got their plugin message during configuration, so the game-state
        // one is only sent to versions below 764.
        if (protocolVersion < 764) {
            sendCachedPacket(cachedPacketManager.getCachedPluginMessageByProtocol(Protocol.GAME));
        }
        sendCachedPacket(cachedPacketManager.getCachedTimeUpdate());
        CachedPlayerInfo cachedPlayerInfo = cachedPacketManager.getCachedPlayerInfo();
        // The UUID of the cached tab-list entry is kept on the connector so checks can refer to
        // the fake player entry.
        tabListUserNameUUID = cachedPlayerInfo.getUuid();
        sendCachedPacket(cachedPlayerInfo);
        if (protocolVersion >= 477) {
            sendCachedPacket(cachedPacketManager.getCachedSetCenterChunk());
        }
        if (protocolVersion >= 765) {
            sendCachedPacket(cachedPacketManager.getCachedStartWaitingChunks());
        }
        // The empty chunks go last, after the center chunk and start-waiting packets that versions
        // at 477 and 765 and above receive.
        for (ByteBufPacket packet : cachedPacketManager.getCachedEmptyChunks()) {
            sendCachedPacket(packet);
        }
        // On older clients with WAIT_CLIENT_SETTINGS the first check is created only once
        // ClientSettings arrives; the callback is posted to the event loop and re-checks
        // disconnected first.
        if (AntibotSettings.IMP.ANTIBOT.WAIT_CLIENT_SETTINGS && protocolVersion < 764) {
            waitClientSettingsCallback = () -> channel.getHandle().eventLoop().execute(() -> {
                if (disconnected) {
                    return;
                }
                currentChecking = checkingFactoriesIterator.next().createChecking(this, nullCordX);
                currentChecking.onAdded(true);
            });
            // Starting the settings wait here makes clientSettingsCheck kick the client if no
            // ClientSettings follows within the timeout.
            lastClientSettingsSend = System.currentTimeMillis();
        } else {
            // In this branch currentChecking was already created by the constructor, whose
            // condition is the negation of the one above.
            currentChecking.onAdded(false);
        }
        // All spawn packets above were only written, so one flush sends them together.
        channel.getHandle().flush();
        // Resetting the movement timestamp makes the position timeout count from spawn rather than
        // from construction, and the transaction spacing restarts as well.
        this.lastPlayerPositionSend = this.pingTransactionDelay = System.currentTimeMillis();
        long plusTimeout = geyser ? AntibotSettings.IMP.ANTIBOT.MODES.BEDROCK.TIME_OUT : AntibotSettings.IMP.ANTIBOT.MODES.JAVA.TIME_OUT;
        timeoutTime = System.currentTimeMillis() + plusTimeout;
        // Calling this immediately sends the first KeepAlive instead of waiting for the next
        // scheduled tick.
        checkAndSendPing();
    }

    @Override
    public void completeChecking(KickType kickType, String message) {
        if (disconnected) {
            return;
        }
        // A connector finishes only once; later completion requests after success are ignored.
        if (completed) {
            return;
        }
        // A completion is already deferred behind a teleport confirm, so this later request is
        // dropped and the first kick type and message win.
        if (waitTeleportConfirmCallback != null) {
            return;
        }
        // While a teleport confirm is outstanding the result is held back until the confirm, or a
        // PositionAndLook on version 47, runs the callback on the event loop.
        if (waitingTeleport != null) {
            waitTeleportConfirmCallback = () -> channel.getHandle().eventLoop().execute(() -> {
                if (disconnected) {
                    return;
                }
                completeCheckingPost(kickType, message);
            });
            return;
        }
        completeCheckingPost(kickType, message);
    }

    private void completeCheckingPost(KickType kickType, String message) {
        if (disconnected) {
            return;
        }
        // With no current check, for example when the client disconnected before the delayed first
        // check started, the player is treated as having passed.
        if (currentChecking == null) {
            if (nullCordX.canSendDebugLog()) {
                nullCordX.sendDebugLog("For player " + name + " no checks available.");
            }
            complete();
            return;
        }
        ConditionData conditionData = currentChecking.getCheckingFactory().getConditionData();
        // When the check asks for it, its ping samples are judged now; if that kicks, the chain
        // stops here.
        if (conditionData.isCheckPingOnComplete() && checkAveragePing(false)) {
            return;
        }
        currentChecking.onRemoved();
        // A non-null kick type means the check failed, so the failure event decides what happens
        // next; otherwise the success event does.
        ConditionEvent conditionEvent = kickType != null ? conditionData.getOnFailedEvent() : conditionData.getOnSuccessEvent();
        ConditionType conditionType = conditionEvent.getConditionType();
        if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog("For player " + name + " next check condition: " + (conditionType != null ? conditionType.name() : "GOTO " + conditionEvent.getCheckingFactory().getName()));
        }
        // A null condition type means the event names a target factory, which is handled as a GOTO
        // after this block.
        if (conditionType != null) {
            switch (conditionType) {
                case NEXT:
                    // NEXT with no factories left ends the chain as a pass.
                    if (!checkingFactoriesIterator.hasNext()) {
                        currentChecking = null;
                        if (nullCordX.canSendDebugLog()) {
                            nullCordX.sendDebugLog("For player " + name + " no more checks left.");
                        }
                        complete();
                        return;
                    }
                    if(conditionData.isResetPingOnComplete()) {
                        pingCheck.reset();
                    }
                    CheckingFactory checkingFactory = checkingFactoriesIterator.next();
                    currentChecking = checkingFactory.createChecking(this, nullCordX);
                    if (nullCordX.canSendDebugLog()) {
                        nullCordX.sendDebugLog("For player " + name + " after 'NEXT' condition new check: " + checkingFactory.getName());
                    }
                    currentChecking.onAdded(true);
                    return;
                case FINISH:
                    complete();
                    return;
                case KICK:
                    // A failed check keeps its own kick type, while a KICK reached on success uses
                    // FAILED_CHECK; either way the given message is logged.
                    kick(kickType != null ? kickType : KickType.FAILED_CHECK, message);
            }
            return;
        }
        if(conditionData.isResetPingOnComplete()) {
            pingCheck.reset();
        }
        // GOTO creates the named check without advancing the iterator, so a later NEXT continues
        // from wherever the iterator was.
        CheckingFactory checkingFactory = conditionEvent.getCheckingFactory();
        currentChecking = checkingFactory.createChecking(this, nullCordX);
        if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog("For player " + name + " GOTO check: " + checkingFactory.getName());
        }
        currentChecking.onAdded(true);
    }

    private void complete() {
        // The full ping evaluation can still fail the player here even though every check passed.
        if (checkAveragePing(true)) {
            return;
        }
        completed = true;
        // Pending packets are flushed before the success message, so any earlier check output
        // reaches the client first.
        channel.getHandle().flush();
        nullCordX.getUserManager().removeConnection(this);
        sendCachedPacket(nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(languageType).getCachedMessageSuccessful());
        CachedUserData cachedUserData = nullCordX.getUserManager().saveCachedUser(name, inetAddress, true);
        // The user is saved as allowed to join, so the cache record gets the permission set before
        // the login continues or the kick is sent.
        cachedUserData.setAllowJoin(true);

        PacketDecompressor packetDecompressor = channel.getHandle().pipeline().get(PacketDecompressor.class);
        if (packetDecompressor != null) {
            // When a decompressor is in the pipeline, its checking mode is turned off for the rest
            // of the session.
            packetDecompressor.setChecking(false);
        }

        // Setting disconnected makes shouldHandle refuse further packets for this handler while
        // the real login proceeds.
        disconnected = true;
        ProxyServer.getInstance().getPluginManager().callEvent(new UserCheckedSuccessfullyEvent(this, kickAfterComplete));

        // With kickAfterComplete the player is disconnected with a success kick and has to
        // reconnect; otherwise the InitialHandler continues the normal login with this connector.
        if (kickAfterComplete) {
            kick(KickType.SUCCESSFULLY, "Has successfully passed check in the filter.");
            return;
        }
        if (nullCordX.canSendAntibotLog()) {
            nullCordX.sendAntibotLog(getDisplayName() + " has successfully passed check in the filter.");
        }
        initialHandler.endLoginProcessForAntibot(this);
    }

    public void onScheduledTask() {
        if (isInEventLoop()) {
            performScheduledTask();
            return;
        }
        // Work is moved onto the channel's event loop so it runs on the same thread as the packet
        // handlers that change this state.
        channel.getHandle().eventLoop().execute(this::performScheduledTask);
    }

    private void performScheduledTask() {
        if (completed || disconnected) {
            return;
        }
        checkAndSendPing();
        // During configuration only the probes and timeouts above apply; checks and the experience
        // bar are not ticked.
        if (channel.getEncodeProtocol() == Protocol.CONFIGURATION_FILTER) {
            return;
        }
        if (currentChecking != null) {
            informTimeoutByExperience();
            currentChecking.onScheduledTask();
        }
    }

    private void informTimeoutByExperience() {
        CachedArrayPackets cachedArrayPackets = nullCordX.getCachedPacketManager().getCachedExperience();
        if (cachedArrayPackets != null) {
            // Seconds left until timeoutTime, truncated: 12,400 ms remaining gives index 12, whose
            // cached experience packet is sent to show the countdown.
            int remainSecond = (int) ((timeoutTime - System.currentTimeMillis()) / 1000);
            ByteBufPacket expPacket = cachedArrayPackets.getByIndex(remainSecond);
            // No packet is cached for that index, so nothing is shown this tick.
            if (expPacket != null) {
                sendCachedPacket(expPacket, true);
            }
        }
    }

    private void checkAndSendPing() {
        if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog(
                    "Player: " + name + ". Ping data: " + pingCheck +
                            ". TeleportWait: " + (waitingTeleport != null ? System.currentTimeMillis() - waitingTeleport.getTime() : null) +
                            ". PlayerPosition: " + (System.currentTimeMillis() - lastPlayerPositionSend) +
                            ". ClientSettings: " + (System.currentTimeMillis() - lastClientSettingsSend) +
                            ". PluginMessage: " + (System.currentTimeMillis() - lastPluginMessageSend) +
                            ". KeepAlive: " + (System.currentTimeMillis() - lastKeepAliveSend) +
                            ". PingTransaction: " + (System.currentTimeMillis() - lastPingTransactionSend)
            );
        }

        // Each step below returns false either when it kicked or when it is still waiting for a
        // reply, and that stops the chain for this tick.
        boolean configurationState = channel.getEncodeProtocol() == Protocol.CONFIGURATION_FILTER;

        // In game state a tick that is still waiting for a KeepAlive goes no further, so the later
        // checks run only on ticks where a new KeepAlive was just sent.
        if (!configurationState && !keepAliveCheckAndSend()) {
            return;
        }
        if (!clientSettingsCheck()) {
            return;
        }

        // In configuration only the ClientSettings and PluginMessage waits are enforced.
        if (configurationState) {
            if (!pluginMessageCheck()) {
                return;
            }
            return;
        }

        // Game state order: KeepAlive, ClientSettings, TeleportConfirm, player movement and then
        // the ping transaction, each gating the next.
        if (!teleportConfirmCheck()) {
            return;
        }
        if (!playerPositionAndLookCheck()) {
            return;
        }
        pingTransactionCheckAndSend();
    }


    @Override
    public void kick(KickType type, String kickMessage) {
        if (isInEventLoop()) {
            performKick(type, kickMessage);
            return;
        }
        channel.getHandle().eventLoop().execute(() -> performKick(type, kickMessage));
    }

    private void performKick(KickType type, String kickMessage) {
        // The failure event can be turned off in the performance settings; the kick itself still
        // proceeds.
        if(!ConfigSettings.IMP.PERFORMANCE.DISABLE_USER_FAILED_CHECK_EVENT) {
            ProxyServer.getInstance().getPluginManager().callEvent(new UserFailedCheckEvent(this, type, kickMessage));
        }
        kicked = true;
        // The kick packet is encoded for the channel's current encode protocol and the client
        // version, so it works both during configuration and in game.
        nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(languageType).sendKickPacket(type, channel, getChannel().getEncodeProtocol(), protocolVersion);
        disconnected = true;
        if (nullCordX.canSendAntibotLog()) {
            nullCordX.sendAntibotLog(getDisplayName() + " kicked: " + (kickMessage != null ? kickMessage : "Unknown reason"));
        }
    }

    @Override
    public void sendCachedPacket(ByteBufPacket packet) {
        sendCachedPacket(packet, false);
    }

    @Override
    public void sendCachedPacket(ByteBufPacket packet, boolean flush) {
        // A null packet fails fast with a clear message instead of failing later inside the write.
        if (packet == null) {
            throw new NullPointerException("Packet cannot be null!");
        }
        if (flush) {
            // Online mode is passed along with the version to the packet's write methods.
            packet.writeAndFlushPacket(channel, protocolVersion, initialHandler.isOnlineMode());
            return;
        }
        packet.writePacket(channel, protocolVersion, initialHandler.isOnlineMode());
    }

    @Override
    public void sendCachedPackets(Collection<ByteBufPacket> packets) {
        for (ByteBufPacket packet : packets) {
            sendCachedPacket(packet);
        }
    }

    @Override
    public void sendCachedPackets(Collection<ByteBufPacket> packets, boolean flush) {
        // The loop only writes the packets, so a single flush follows them; this flush happens
        // regardless of the flush argument.
        sendCachedPackets(packets);
        channel.getHandle().flush();
    }

    @Override
    public void sendCachedPacketWithDelay(ByteBufPacket packet, int delay) {
        // Packets offered too early are dropped, not queued: with a delay of 500 and a last send
        // at t=0, a call at t=300 does nothing and a call at t=600 sends and moves the timestamp.
        if (System.currentTimeMillis() - packetSendDelay >= delay) {
            packetSendDelay = System.currentTimeMillis();
            sendCachedPacket(packet);
        }
    }

    @Override
    public void disableFalling() {
        disableFalling(false);
    }

    @Override
    public void disableFalling(boolean flush) {
        ByteBufPacket packet;
        // Versions above 47 with the levitate setting get a levitation effect packet; otherwise a
        // flying-abilities packet keeps the player from falling.
        if (protocolVersion > 47 && AntibotSettings.IMP.ANTIBOT.DIMENSION.LEVITATE_EFFECT) {
            packet = nullCordX.getCachedPacketManager().getCachedLevitateZero();
        } else {
            packet = nullCordX.getCachedPacketManager().getCachedPlayerAbilitiesFlying();
        }
        sendCachedPacket(packet, flush);
    }

    @Override
    public void allowFalling() {
        allowFalling(false);
    }

    @Override
    public void allowFalling(boolean flush) {
        ByteBufPacket packet;
        // Mirrors disableFalling: the levitation effect is removed on the same versions, otherwise
        // the default abilities are sent back.
        if (protocolVersion > 47 && AntibotSettings.IMP.ANTIBOT.DIMENSION.LEVITATE_EFFECT) {
            packet = nullCordX.getCachedPacketManager().getCachedRemoveEffectLevitate();
        } else {
            packet = nullCordX.getCachedPacketManager().getCachedPlayerAbilitiesDefault();
        }
        sendCachedPacket(packet, flush);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    private boolean clientSettingsCheck() {
        // A non-zero timestamp means settings are still awaited; the check fails while waiting and
        // kicks once, for example, 5001 ms have passed against a 5000 ms timeout.
        if (lastClientSettingsSend != 0) {
            if (System.currentTimeMillis() - lastClientSettingsSend > AntibotSettings.IMP.ANTIBOT.PACKET_RECEIVE_TIMEOUT) {
                kick(KickType.TIMED_OUT, "ClientSettings timeout");
            }
            return false;
        }
        return true;
    }

    private boolean pluginMessageCheck() {
        // Same pattern as clientSettingsCheck, used only during configuration, for the plugin
        // message awaited since LoginAcknowledged.
        if (lastPluginMessageSend != 0) {
            if (System.currentTimeMillis() - lastPluginMessageSend > AntibotSettings.IMP.ANTIBOT.PACKET_RECEIVE_TIMEOUT) {
                kick(KickType.TIMED_OUT, "PluginMessage timeout");
            }
            return false;
        }
        return true;
    }

    private boolean teleportConfirmCheck() {
        // No teleport confirm is awaited on these versions, so the step always passes.
        if (protocolVersion <= 47) {
            return true;
        }
        if (waitingTeleport != null) {
            // The timeout is measured from when awaitTeleportConfirm registered the wait.
            if (System.currentTimeMillis() - waitingTeleport.getTime() > AntibotSettings.IMP.ANTIBOT.PACKET_RECEIVE_TIMEOUT) {
                kick(KickType.TIMED_OUT, "TeleportConfirm timeout");
            }
            return false;
        }
        return true;
    }

    private boolean playerPositionAndLookCheck() {
        // This has no outstanding request; it only requires that some movement packet arrived
        // within the timeout.
        if (System.currentTimeMillis() - lastPlayerPositionSend > AntibotSettings.IMP.ANTIBOT.PACKET_RECEIVE_TIMEOUT) {
            kick(KickType.TIMED_OUT, "PlayerPosition timeout");
            return false;
        }
        return true;
    }

    private boolean keepAliveCheckAndSend() {
        // A KeepAlive is still outstanding: wait, or kick once the timeout has passed.
        if (lastKeepAliveSend != 0) {
            if (System.currentTimeMillis() - lastKeepAliveSend > AntibotSettings.IMP.ANTIBOT.PACKET_RECEIVE_TIMEOUT) {
                kick(KickType.TIMED_OUT, "KeepAlive timeout");
            }
            return false;
        }
        // The timestamp is set before the send so handle(KeepAlive) can measure the round trip
        // from it.
        lastKeepAliveSend = System.currentTimeMillis();
        sendCachedPacket(nullCordX.getCachedPacketManager().getCachedKeepAlive(), true);
        return true;
    }

    private void pingTransactionCheckAndSend() {
        // Only one transaction is in flight at a time; an unanswered one is timed out like the
        // other waits.
        if (lastPingTransactionSend != 0) {
            if (System.currentTimeMillis() - lastPingTransactionSend > AntibotSettings.IMP.ANTIBOT.PACKET_RECEIVE_TIMEOUT) {
                kick(KickType.TIMED_OUT, "PongTransaction timeout");
            }
            return;
        }
        // A new transaction goes out only more than 2000 ms after the previous one: with the last
        // at 10000 ms, a tick at 11500 sends nothing and a tick at 12100 sends.
        if (System.currentTimeMillis() - pingTransactionDelay > 2000L) {
            pingTransactionDelay = System.currentTimeMillis();
            lastPingTransactionSend = System.currentTimeMillis();
            sendCachedPacket(nullCordX.getCachedPacketManager().getCachedPingTransaction(), true);
        }
    }

    private boolean checkAveragePing(boolean full) {
        // Full selects the evaluation over the whole session, used on completion; otherwise the
        // single-check result is used. A null result means there is nothing to judge and the
        // player passes.
        PingResult pingResult = full ? pingCheck.onFullCheckCompleted() : pingCheck.onSingleCheckCompleted();
        if (pingResult != null) {
            long currentPing = pingResult.getPing();
            if (nullCordX.getAntiBotManager().checkBigPing(currentPing)) {
                kick(KickType.PING, "Too high ping");
                return true;
            }

            Long secondPing = pingResult.getSecondPing();
            if (secondPing != null) {
                // The spread between the two ping measures is judged the same way as in
                // handle(KeepAlive).
                if (nullCordX.getAntiBotManager().checkBigPingAdvanced(Math.abs(currentPing - secondPing))) {
                    kick(KickType.PING, "Too big difference in ping");
                    return true;
                }
            }
        }
        // Returning true means the player was kicked, so callers stop completing.
        return false;
    }

    private boolean isInEventLoop() {
        // Used by kick and onScheduledTask to decide whether they can run directly or have to be
        // posted to this loop.
        return channel.getHandle().eventLoop().inEventLoop();
    }

    private Long getCurrentRTT() {
        // Null means no second ping is available, which skips the advanced ping comparison in
        // handle(KeepAlive).
        if (!AntibotSettings.IMP.ANTIBOT.UNSTABLE_PING_CHECK.ADVANCED.ENABLED) {
            return null;
        }
        EpollSocketChannel epollSocketChannel = getChannel().getEpollSocketChannel();
        // The TCP round-trip time is only available from an epoll channel; for any other transport
        // there is no second ping. A value of 45000 becomes 45 ms after the division.
        if (epollSocketChannel == null) {
            return null;
        }
        // TCP round-trip time is reported in microseconds
        return epollSocketChannel.tcpInfo().rtt() / 1000L;
    }
}
