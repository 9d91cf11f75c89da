// Stand-in for the host proxy: the proxy itself, holding its settings, plugins and the project's
// instance. Only what the project calls is kept; the launcher sets it up.
package net.md_5.bungee;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.conf.Configuration;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.protocol.MinecraftDecoder;
import net.md_5.bungee.protocol.MinecraftEncoder;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.Varint21FrameDecoder;
import net.md_5.bungee.protocol.Varint21LengthFieldPrepender;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLauncher;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.bungee.WaterfallSettings;
import net.caltano.nullcordx.api.events.NullCordXReloadEvent;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.chat.modern.CustomSelfSerializable;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.netty.ChannelStatisticsAndPacketLimiterUpstreamHandler;
import net.caltano.nullcordx.netty.PacketLimit;
import net.caltano.nullcordx.protocol.ReadyByteBufEncoder;

public class BungeeCord extends ProxyServer {

    /**
     * When the proxy started, in epoch milliseconds.
     */
    public static long UPTIME = System.currentTimeMillis();

    public final Configuration config = new Configuration();
    /**
     * Writes status responses: components as chat JSON (the project's own ones write themselves),
     * the favicon as its data URL and each sample player by name and id.
     */
    public final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new CustomSelfSerializable.CustomAdapterFactory())
            .registerTypeHierarchyAdapter(BaseComponent.class, (JsonSerializer<BaseComponent>) (src, type, ctx) -> ComponentSerializer.toJson(src))
            .registerTypeAdapter(Favicon.class, Favicon.getFaviconTypeAdapter().nullSafe())
            .registerTypeAdapter(ServerPing.PlayerInfo.class, (JsonSerializer<ServerPing.PlayerInfo>) (src, type, ctx) -> {
                JsonObject out = new JsonObject();
                out.addProperty("name", src.getName());
                out.addProperty("id", src.getId());
                return out;
            })
            .create();
    @Getter
    private final Logger logger;
    @Getter
    private final PluginManager pluginManager;
    @Getter
    @Setter
    private ConfigurationAdapter configurationAdapter;
    @Getter
    @Setter
    private ReconnectHandler reconnectHandler;
    @Getter
    private ConnectionThrottle connectionThrottle;
    @Getter
    private volatile boolean isRunning;
    private final Collection<String> pluginChannels = new HashSet<>();
    /**
     * The running instance of the project; the launcher sets it before loading it.
     */
    @Setter
    private volatile NullCordXImpl nullCordX;

    public BungeeCord() {
        this(Logger.getLogger("Proxy"));
    }

    public BungeeCord(Logger logger) {
        this.logger = logger;
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /**
     * Reads the settings through the configuration adapter and sets up the connection throttle.
     */
    public void loadConfig() {
        config.load();
        WaterfallSettings.IMP.setLogger(logger);
        WaterfallSettings.IMP.reload();
        connectionThrottle = config.getThrottle() > 0 ? new ConnectionThrottle(config.getThrottle(), config.getThrottleLimit()) : null;
    }

    /**
     * Binds each listener of the settings; a connection over the throttle's limit is closed. A
     * client's channel gets, head to tail, the read timeout, the PROXY header decoder where the
     * listener has proxy_protocol, the frame decoder, the traffic statistics and packet limiter,
     * the encoders of ready and of plain frames, the packet decoder and encoder, and the handler
     * of its InitialHandler.
     */
    public void start() {
        boolean epoll = Epoll.isAvailable();
        EventLoopGroup eventLoops = epoll ? new EpollEventLoopGroup() : new NioEventLoopGroup();
        ReadyByteBufEncoder readyEncoder = new ReadyByteBufEncoder();
        Varint21LengthFieldPrepender prepender = new Varint21LengthFieldPrepender();
        for (ListenerInfo info : config.getListeners()) {
            new ServerBootstrap().group(eventLoops)
                    .channel(epoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            if (connectionThrottle != null && connectionThrottle.throttle(((InetSocketAddress) ch.remoteAddress()).getAddress())) {
                                ch.close();
                                return;
                            }
                            ConfigSettings.PROTECTION.ANTIEXPLOIT limits = ConfigSettings.IMP.PROTECTION.ANTIEXPLOIT;
                            ChannelStatisticsAndPacketLimiterUpstreamHandler limiter = new ChannelStatisticsAndPacketLimiterUpstreamHandler();
                            limiter.setPacketLimit(new PacketLimit(limits.MAX_BYTES, limits.MAX_PACKET_BYTES_PER_SECOND, limits.MAX_PACKETS_PER_SECOND));
                            HandlerBoss boss = new HandlerBoss();
                            boss.setHandler(new InitialHandler(BungeeCord.this, info));
                            ch.pipeline().addLast("timeout", new ReadTimeoutHandler(nullCordX.computeTimeoutForInitConnection(), TimeUnit.MILLISECONDS))
                                    .addLast("frame-decoder", new Varint21FrameDecoder())
                                    .addLast("packet-limiter", limiter)
                                    .addLast("ready-encoder", readyEncoder)
                                    .addLast("frame-prepender", prepender)
                                    .addLast("packet-decoder", new MinecraftDecoder(Protocol.HANDSHAKE, true, getProtocolVersion()))
                                    .addLast("packet-encoder", new MinecraftEncoder(Protocol.HANDSHAKE, true, getProtocolVersion()))
                                    .addLast("inbound-boss", boss);
                            if (info.isProxyProtocol()) {
                                ch.pipeline().addAfter("timeout", "haproxy-decoder", new HAProxyMessageDecoder());
                            }
                        }
                    })
                    .bind(info.getSocketAddress()).syncUninterruptibly();
            getLogger().info("Listening on " + info.getSocketAddress());
        }
    }

    public void setRunning(boolean running) {
        this.isRunning = running;
    }

    public boolean isEnabled() {
        return isRunning;
    }

    /**
     * The online count shown to clients: boosted as the settings say when fake is true.
     */
    public int fakeOnlineCount(boolean fake) {
        int online = getOnlineCount();
        return fake && nullCordX != null ? nullCordX.getPlayerCountBoosterUtil().getFakeOnline(online) : online;
    }

    /**
     * Replaces the running instance with a new, loaded one (an instance serves once).
     */
    public void reloadNullCordX() {
        if (nullCordX != null) {
            nullCordX.unload();
        }
        NullCordXLauncher.startNullCordX(this, false);
        getPluginManager().callEvent(new NullCordXReloadEvent(nullCordX));
    }

    @Override
    public NullCordXImpl getNullCordX() {
        return nullCordX;
    }

    @Override
    public ReadyComponentMessage getTranslationComponent(String name) {
        return getTranslationComponent(name, nullCordX.getLanguageManager().getDefaultLanguage());
    }

    @Override
    public ReadyComponentMessage getTranslationComponent(String name, LanguageType languageType) {
        return nullCordX.getLanguageManager().getMessagesSettingsByLanguage(languageType).MESSAGES.BUNGEECORD.getComponentMessage(name);
    }

    @Override
    public Configuration getConfig() {
        return config;
    }

    @Override
    public String getName() {
        return "NullCordX";
    }

    @Override
    public String getVersion() {
        String version = BungeeCord.class.getPackage().getImplementationVersion();
        return version != null ? version : "unknown";
    }

    public String getNameWithVersion() {
        return getName() + " " + getVersion();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key unchanged in this stub, unlike BungeeCord, which formats it from its
        // message bundle with the arguments.
        return name;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        // Always empty in this stub, unlike BungeeCord, which returns the connected players. As a
        // result getOnlineCount counts only checking users.
        return Collections.emptyList();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        // Always null in this stub, unlike BungeeCord, which looks up a connected player by name.
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        // Always null in this stub, unlike BungeeCord, which looks up a connected player by id.
        return null;
    }

    /**
     * The players online, with those in the anti-bot's check when the settings say so.
     */
    @Override
    public int getOnlineCount() {
        int checking = AntibotSettings.IMP.ANTIBOT.SHOW_ONLINE && nullCordX != null ? nullCordX.getUserManager().getAllCheckingUsers().size() : 0;
        return getPlayers().size() + checking;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return config.getServers();
    }

    public Map<String, ServerInfo> getServersCopy() {
        return new HashMap<>(config.getServers());
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return config.getServers().get(name);
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return constructServerInfo(name, (SocketAddress) address, motd, restricted);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return new BungeeServerInfo(name, address, motd, restricted);
    }

    @Override
    public String getGameVersion() {
        return ProtocolConstants.SUPPORTED_VERSIONS.get(0) + "-" + ProtocolConstants.SUPPORTED_VERSIONS.get(ProtocolConstants.SUPPORTED_VERSIONS.size() - 1);
    }

    @Override
    public int getProtocolVersion() {
        return ProtocolConstants.SUPPORTED_VERSION_IDS.get(ProtocolConstants.SUPPORTED_VERSION_IDS.size() - 1);
    }

    @Override
    public void stop() {
        stop("");
    }

    @Override
    public void stop(String reason) {
        // Only clears the running flag in this stub, unlike BungeeCord, which also disconnects
        // players and shuts down the listeners.
        isRunning = false;
    }

    @Override
    public void registerChannel(String channel) {
        synchronized (pluginChannels) {
            pluginChannels.add(channel);
        }
    }

    @Override
    public void unregisterChannel(String channel) {
        synchronized (pluginChannels) {
            pluginChannels.remove(channel);
        }
    }

    @Override
    public Collection<String> getChannels() {
        synchronized (pluginChannels) {
            return ImmutableList.copyOf(pluginChannels);
        }
    }

    @Override
    public CommandSender getConsole() {
        return ConsoleCommandSender.getInstance();
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        // Throws in this stub, unlike BungeeCord, which returns its task scheduler.
        throw new UnsupportedOperationException("No scheduler in the stand-in");
    }

    @Override
    public void broadcast(String message) {
        broadcast(TextComponent.fromLegacy(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        broadcast(new TextComponent(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        for (ProxiedPlayer player : getPlayers()) {
            player.sendMessage(message);
        }
        getLogger().info(BaseComponent.toLegacyText(message));
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return config.getDisabledCommands();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        // Always empty in this stub, unlike BungeeCord, which matches connected players by name.
        return Collections.emptyList();
    }

    @Override
    public Title createTitle() {
        // Throws in this stub, unlike BungeeCord, which returns a new title.
        throw new UnsupportedOperationException("No titles in the stand-in");
    }
}
