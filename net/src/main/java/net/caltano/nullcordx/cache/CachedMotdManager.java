/*
 * Builds and keeps pre-serialized server-list ping responses according to the configured MOTD
 * mode. onLoad maps the mode to a cache type. CACHE_PLUGINS uses a per-address Caffeine cache that
 * callers fill through addAndGetCachedMotdByIp. FULL_CUSTOM and CACHE_PLUGINS_GLOBAL keep one
 * CachedChangeableMotd per supported protocol, rebuilt once at load and then on a single-thread
 * timer at the configured interval, each time as a with-favicon and without-favicon pair of
 * modern/legacy packets. onUnload stops the timer and releases every cached buffer, and reload
 * runs unload then load; getters return null while their structure is absent.
 */
package net.caltano.nullcordx.cache;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.config.MotdSettings;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Cache;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Expiry;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.RemovalCause;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.tasks.SafeScheduledTask;
import net.caltano.nullcordx.utils.dummy.DummyInitialHandler;

@Singleton
public class CachedMotdManager extends ManagerComponent {
    /**
     * Non-null only in CACHE_PLUGINS mode; entries hold buffers that the removal listener frees.
     */
    private Cache<InetAddress, CachedMotdByAddress> cachedMotdByAddress = null;
    private ScheduledExecutorService timer = null;
    /**
     * Keyed by protocol id; non-null only in FULL_CUSTOM and CACHE_PLUGINS_GLOBAL modes.
     */
    private Int2ObjectMap<CachedChangeableMotd> motdByProtocols = null;
    private Favicon favicon;
    /**
     * Stays null until the first onLoad.
     */
    private MotdCacheType type;

    @Inject
    public CachedMotdManager(NullCordXLogger logger, NullCordXImpl nullCordX) {
        super(logger, nullCordX, "CachedMotdManager");
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // Modes 0, 1 and 2 select a caching strategy; any other value disables caching.
        switch (MotdSettings.IMP.MOTD.MODE) {
            case 0:
                type = MotdCacheType.CACHE_PLUGINS;
                break;
            case 1:
                type = MotdCacheType.FULL_CUSTOM;
                break;
            case 2:
                type = MotdCacheType.CACHE_PLUGINS_GLOBAL;
                break;
            default:
                type = MotdCacheType.DISABLED;
        }

        // Returning here means no timer or cache is created, so every getter returns null.
        if (type == MotdCacheType.DISABLED) {
            logger.log(Level.INFO, componentName + " disabled by configuration!");
            return;
        }
        logger.info("Using " + type.name() + " type cache for motd");
        int cacheTimeFinal = MotdSettings.IMP.MOTD.MAX_CACHE_TIME;
        // A single thread means scheduled rebuilds run one at a time and never overlap.
        timer = Executors.newScheduledThreadPool(1,
                new ThreadFactoryBuilder().setNameFormat("NullCordX-CachedMotdUpdater-%d").build()
        );
        if (type == MotdCacheType.CACHE_PLUGINS) {
            cachedMotdByAddress = Caffeine.newBuilder()
                    .executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR)
                    .scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER)

                    .removalListener((InetAddress key, CachedMotdByAddress value, RemovalCause cause) -> value.release())
                    .expireAfter(new Expiry<InetAddress, CachedMotdByAddress>() {
                        @Override
                        public long expireAfterCreate(InetAddress key, CachedMotdByAddress value, long currentTime) {
                            // The lifetime is read from settings at each creation and converted
                            // from milliseconds to nanoseconds, so 5000 ms becomes 5,000,000,000
                            // ns.
                            return TimeUnit.MILLISECONDS.toNanos(MotdSettings.IMP.MOTD.MAX_CACHE_TIME);
                        }

                        @Override
                        public long expireAfterUpdate(InetAddress key, CachedMotdByAddress value, long currentTime, long currentDuration) {
                            return 0;
                        }

                        @Override
                        public long expireAfterRead(InetAddress key, CachedMotdByAddress value, long currentTime, long currentDuration) {
                            return 0;
                        }
                    })
                    .initialCapacity(1000)
                    .build();
        } else if (type == MotdCacheType.FULL_CUSTOM) {
            // The local variable is copied into the field only after loading, so a missing file or
            // a failed load leaves the field null.
            Favicon favicon = null;
            String faviconPath = MotdSettings.IMP.MOTD.CUSTOM.FAVICON_PATH;
            if (!faviconPath.isEmpty()) {
                // The path is resolved inside a "NullCordX" directory relative to the working
                // directory.
                File fav = new File("NullCordX", faviconPath);

                if (fav.exists()) {
                    try {
                        float compressionLevel = (float) MotdSettings.IMP.MOTD.CUSTOM.FAVICON_COMPRESSION_LEVEL;
                        // A negative compression level reads the image unchanged through ImageIO;
                        // otherwise the stream is passed to Favicon.create together with the
                        // level.
                        if (compressionLevel < 0f) {
                            favicon = Favicon.create(ImageIO.read(fav));
                        } else {
                            favicon = Favicon.create(Files.newInputStream(fav.toPath()), compressionLevel);
                        }
                    } catch (Exception ex) {
                        // On any failure the favicon stays null and responses are built without an
                        // icon.
                        logger.log(Level.WARNING, "Could not load favicon image", ex);
                    }
                }
            }
            this.favicon = favicon;
            // The map must exist before the first build, which uses 0 online so every entry is
            // filled before the timer first runs.
            motdByProtocols = createChangeableMotds();
            reCreateCachedCustomMotd(0);
            timer.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
                // Starts at 0 to match the initial build, so a first tick that still sees 0 online
                // does nothing.
                private int oldOnline = 0;

                @Override
                public void doTask() {
                    int online = BungeeCord.getInstance().fakeOnlineCount(true);
                    // A rebuild happens only when the count changes; 12 followed by 12 is skipped,
                    // while 12 followed by 13 rebuilds.
                    if (oldOnline == online) return;
                    oldOnline = online;
                    reCreateCachedCustomMotd(online);
                }
            }, cacheTimeFinal, cacheTimeFinal, TimeUnit.MILLISECONDS);
        } else if (type == MotdCacheType.CACHE_PLUGINS_GLOBAL) {
            motdByProtocols = createChangeableMotds();
            // Fills every entry immediately, so pings are served before the first timer tick.
            reCreateCachedPluginsGlobalMotd();
            timer.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
                @Override
                public void doTask() {
                    reCreateCachedPluginsGlobalMotd();
                }
            }, cacheTimeFinal, cacheTimeFinal, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void onUnload() {
        // The timer is stopped and awaited for up to 5 seconds before buffers are released below.
        // If the wait is interrupted, the error is logged and unloading continues.
        if (timer != null) {
            try {
                timer.shutdown();
                timer.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "Failed to terminate timer", e);
            }
            timer = null;
        }

        if (cachedMotdByAddress != null) {
            // invalidateAll fires the removal listener, which releases each entry's buffer.
            cachedMotdByAddress.invalidateAll();
            cachedMotdByAddress = null;
        }

        if (motdByProtocols != null) {
            for (CachedChangeableMotd packet : motdByProtocols.values()) {
                if (packet != null) {
                    packet.release();
                }
            }
            motdByProtocols = null;
        }
    }

    public void reload(ForkJoinPool executor) {
        // Unloading first frees the old buffers and timer, so onLoad rebuilds everything from the
        // current settings.
        onUnload();
        onLoad(executor);
    }

    private void reCreateCachedCustomMotd(int onlinePlayers) {
        // The field is read once into a local so the loop keeps working on one map even if
        // onUnload nulls the field meanwhile.
        Int2ObjectMap<CachedChangeableMotd> motdByProtocols = this.motdByProtocols;
        if (motdByProtocols == null) return;

        int dynamicMaxPlayers = MotdSettings.IMP.MOTD.CUSTOM.DYNAMIC_MAX_PLAYERS_COUNT;
        int maxPlayers;
        // A value of -1 or lower uses the fixed MAX_PLAYERS. Otherwise the maximum tracks the
        // online count, so 40 online with a value of 10 gives 50.
        if (dynamicMaxPlayers > -1) {
            maxPlayers = onlinePlayers + dynamicMaxPlayers;
        } else {
            maxPlayers = MotdSettings.IMP.MOTD.CUSTOM.MAX_PLAYERS;
        }

        List<ReadyComponentMessage> playerInfoConfig = MotdSettings.IMP.MOTD.CUSTOM.PLAYER_INFO;
        ServerPing.PlayerInfo[] playerInfo = null;
        // A null or empty list leaves the sample null. Each configured line otherwise becomes one
        // sample entry with placeholders filled and a random UUID.
        if (playerInfoConfig != null && !playerInfoConfig.isEmpty()) {
            playerInfo = new ServerPing.PlayerInfo[playerInfoConfig.size()];
            int i = 0;
            for (ReadyComponentMessage player : playerInfoConfig) {
                playerInfo[i] = new ServerPing.PlayerInfo(
                        replacePlaceholders(player.toLegacyText(), onlinePlayers, maxPlayers),
                        UUID.randomUUID()
                );
                i++;
            }
        }

        String brandName = replacePlaceholders(
                MotdSettings.IMP.MOTD.CUSTOM.NAME,
                onlinePlayers,
                maxPlayers
        ).toLegacyText();
        ReadyComponentMessage readyComponentMessage = replacePlaceholders(
                MotdSettings.IMP.MOTD.CUSTOM.MOTD,
                onlinePlayers,
                maxPlayers
        );
        // The component is serialized with adventure's colour-downsampling Gson and parsed back
        // into a BungeeCord component. This gives the legacy packet a copy with downsampled
        // colours.
        BaseComponent motdLegacy = ComponentSerializer.deserialize(
                GsonComponentSerializer.colorDownsamplingGson().serialize(
                        readyComponentMessage.getComponent()
                )
        );
        for (CachedChangeableMotd cachedChangeableMotd : motdByProtocols.values()) {
            int protocol = cachedChangeableMotd.getProtocol();
            int configuredProtocol = MotdSettings.IMP.MOTD.PROTOCOL_VERSION;
            // -1 makes each entry advertise its own protocol; any other value is advertised by
            // every entry.
            if (configuredProtocol == -1) configuredProtocol = protocol;

            // Two variants are built per protocol, one with the favicon and one without, so the
            // caller can pick either.
            ByteBufPacket motd = createCachedMotd(onlinePlayers, maxPlayers, playerInfo,
                    brandName, configuredProtocol, readyComponentMessage, motdLegacy, favicon);
            ByteBufPacket motdWithoutFavicon = createCachedMotd(onlinePlayers, maxPlayers, playerInfo,
                    brandName, configuredProtocol, readyComponentMessage, motdLegacy, null);
            cachedChangeableMotd.setMotd(motd);
            cachedChangeableMotd.setMotdWithoutFavicon(motdWithoutFavicon);
        }
    }

    private ReadyComponentMessage replacePlaceholders(ReadyComponentMessage readyComponentMessage,
                                                      int online, int maxPlayers) {
        return readyComponentMessage
                .replace("player_online", "" + online)
                .replace("player_online_max", "" + maxPlayers);
    }

    /**
     * Brace-delimited tokens are replaced, so "{PLAYER_ONLINE}/{PLAYER_ONLINE_MAX}" with 40 online
     * and 50 max becomes "40/50".
     */
    private String replacePlaceholders(String text, int online, int maxPlayers) {
        return text
                .replace("{PLAYER_ONLINE}", "" + online)
                .replace("{PLAYER_ONLINE_MAX}", "" + maxPlayers);
    }

    /**
     * For each protocol this fires a ProxyPingEvent through a dummy connection so plugins can
     * shape the response. The callback then turns whatever response results into the cached
     * packets.
     */
    private void reCreateCachedPluginsGlobalMotd() {
        Int2ObjectMap<CachedChangeableMotd> motdByProtocols = this.motdByProtocols;
        if (motdByProtocols == null) return;

        for (CachedChangeableMotd cachedChangeableMotd : motdByProtocols.values()) {
            int protocol = cachedChangeableMotd.getProtocol();
            int configuredProtocol = MotdSettings.IMP.MOTD.PROTOCOL_VERSION;
            if (configuredProtocol == -1) configuredProtocol = protocol;

            // The lambda below can capture only effectively final locals, so the possibly
            // reassigned value is copied.
            final int finalConfiguredProtocol = configuredProtocol;
            ServerPing result = createDefaultServerPing(configuredProtocol);
            final Callback<ProxyPingEvent> callback = ((pingResult, error) -> {
                ServerPing serverPing = pingResult.getResponse();
                // When plugins leave no response, the default ping built for this protocol is
                // used.
                if (serverPing == null) {
                    serverPing = result;
                }
                int onlinePlayers = serverPing.getPlayers().getOnline();
                int maxPlayers = serverPing.getPlayers().getMax();
                ServerPing.PlayerInfo[] playerInfo = serverPing.getPlayers().getSample();
                String brandName = serverPing.getVersion().getName();
                Favicon favicon = serverPing.getFaviconObject();
                // The same component serves as both the modern and the legacy description, so this
                // mode does not downsample colours.
                TextComponent motdText = new TextComponent(serverPing.getDescriptionComponent());

                ByteBufPacket motd = createCachedMotd(onlinePlayers, maxPlayers, playerInfo,
                        brandName, finalConfiguredProtocol, motdText, motdText, favicon);
                ByteBufPacket motdWithoutFavicon = createCachedMotd(onlinePlayers, maxPlayers, playerInfo,
                        brandName, finalConfiguredProtocol, motdText, motdText, null);
                cachedChangeableMotd.setMotd(motd);
                cachedChangeableMotd.setMotdWithoutFavicon(motdWithoutFavicon);

            });

            // The callback updates the entry when the event completes, which may be after this
            // loop has moved on to other protocols.
            BungeeCord.getInstance().getPluginManager().callEvent(new ProxyPingEvent(
                    new DummyInitialHandler(BungeeCord.getInstance(), configuredProtocol),
                    result, callback
            ));
        }
    }


    /**
     * Returns null when the current mode keeps no per-protocol map, or when the protocol is not
     * among the supported ids.
     */
    public CachedChangeableMotd getMotdByProtocol(int protocol) {
        if (motdByProtocols == null) return null;
        return motdByProtocols.get(protocol);
    }

    /**
     * Returns null outside CACHE_PLUGINS mode, or when the address has no live entry.
     */
    public CachedMotdByAddress getCachedMotdByIp(InetAddress address) {
        if (cachedMotdByAddress == null) return null;
        return cachedMotdByAddress.getIfPresent(address);
    }

    public CachedMotdByAddress addAndGetCachedMotdByIp(InetAddress address, ServerPing serverPing) {
        if (cachedMotdByAddress == null) return null;
        // The mapping function runs only when the address is absent; an existing entry is returned
        // as is and the given serverPing is ignored.
        return cachedMotdByAddress.get(address, value -> new CachedMotdByAddress(serverPing, address));
    }

    /**
     * Creates one empty changeable entry for each id in SUPPORTED_VERSION_IDS_CHANGED; those ids
     * are the only keys the map ever has.
     */
    private static Int2ObjectMap<CachedChangeableMotd> createChangeableMotds() {
        Int2ObjectMap<CachedChangeableMotd> motdByProtocol = new Int2ObjectOpenHashMap<>();
        for (int protocol : ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED) {
            motdByProtocol.put(protocol, new CachedChangeableMotd(protocol));
        }
        return motdByProtocol;
    }

    /**
     * The two pings differ only in their description component. Each is serialized into its own
     * buffer, and the wrapper chooses between them by protocol.
     */
    private static CachedModernAndLegacyPacket<CachedMotd> createCachedMotd(int onlinePlayers, int maxPlayers,
                                                                            ServerPing.PlayerInfo[] playerInfo,
                                                                            String name, int protocol,
                                                                            BaseComponent motdModern,
                                                                            BaseComponent motdLegacy,
                                                                            Favicon favicon) {
        ServerPing pingModern = new ServerPing(
                new ServerPing.Protocol(name, protocol),
                new ServerPing.Players(maxPlayers, onlinePlayers, playerInfo),
                motdModern,
                favicon
        );
        ServerPing pingLegacy = new ServerPing(
                new ServerPing.Protocol(name, protocol),
                new ServerPing.Players(maxPlayers, onlinePlayers, playerInfo),
                motdLegacy,
                favicon
        );
        CachedMotd modernMotd = new CachedMotd(pingModern);
        CachedMotd legacyMotd = new CachedMotd(pingLegacy);
        return new CachedModernAndLegacyPacket<>(modernMotd, legacyMotd);
    }

    // Fallback ping used when plugins leave the response empty
    private static ServerPing createDefaultServerPing(int protocol) {
        BungeeCord bungee = BungeeCord.getInstance();
        // Max players and motd come from the first configured listener, while the online count
        // uses the proxy's fake count.
        ListenerInfo listener = bungee.getConfig().getListenersList().get(0);
        return new ServerPing(
                new ServerPing.Protocol(
                        bungee.getNameWithVersion(),
                        protocol
                ),
                new ServerPing.Players(
                        listener.getMaxPlayers(),
                        bungee.fakeOnlineCount(true),
                        null
                ),
                listener.getMotd(),
                bungee.getConfig().getFaviconObject()
        );

    }

    /**
     * Null until onLoad has run at least once.
     */
    public MotdCacheType getType() {
        return type;
    }
}
