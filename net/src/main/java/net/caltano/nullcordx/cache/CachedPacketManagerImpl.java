/*
 * Builds, holds and frees pre-encoded packets that the antibot check sends to connecting clients,
 * so each packet is serialized once and then reused. The constructor fills every field with an
 * EmptyCachedPacket; onLoad then encodes each packet from AntibotSettings, the BungeeCord config
 * and each language's MessagesSettings, and onUnload releases them. Per-language chat and kick
 * packets live in a map of CachedMessagesImpl that onLoad builds fresh and swaps in at its end.
 * Pick-captcha messages are left null by onLoad and are filled only when executePostTasks runs the
 * closures that onLoad queued, so that call has to come after onLoad.
 */
package net.caltano.nullcordx.cache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.packet.FinishConfiguration;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.PluginMessage;
import net.md_5.bungee.protocol.packet.SetCompression;
import net.md_5.bungee.protocol.packet.Title;
import net.caltano.nullcordx.LanguageManagerImpl;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.GroupedImage;
import net.caltano.nullcordx.api.CachedPacketManager;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.api.utils.FastRandom;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.libs.kyori.adventure.text.Component;
import net.caltano.nullcordx.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.caltano.nullcordx.protocol.ProtocolEffectType;
import net.caltano.nullcordx.protocol.ProtocolGameEventChangeGameMode;
import net.caltano.nullcordx.protocol.ProtocolGameEventReason;
import net.caltano.nullcordx.protocol.ProtocolItemType;
import net.caltano.nullcordx.protocol.ProtocolPosition;
import net.caltano.nullcordx.protocol.SlotData;
import net.caltano.nullcordx.protocol.packets.DefaultSpawnPositionPacket;
import net.caltano.nullcordx.protocol.packets.EmptyChunkPacket;
import net.caltano.nullcordx.protocol.packets.EntityEffectPacket;
import net.caltano.nullcordx.protocol.packets.GameEventPacket;
import net.caltano.nullcordx.protocol.packets.LoginPacket;
import net.caltano.nullcordx.protocol.packets.PingTransactionPacket;
import net.caltano.nullcordx.protocol.packets.PlayerAbilitiesPacket;
import net.caltano.nullcordx.protocol.packets.PlayerInfoPacket;
import net.caltano.nullcordx.protocol.packets.RegistryDataPacket;
import net.caltano.nullcordx.protocol.packets.RemoveEntityEffectPacket;
import net.caltano.nullcordx.protocol.packets.SetCenterChunkPacket;
import net.caltano.nullcordx.protocol.packets.SetExperiencePacket;
import net.caltano.nullcordx.protocol.packets.SetSlotPacket;
import net.caltano.nullcordx.protocol.packets.SynchronizePlayerPositionPacket;
import net.caltano.nullcordx.protocol.packets.TimeUpdatePacket;
import net.caltano.nullcordx.protocol.packets.UniversalChatPacket;
import net.caltano.nullcordx.utils.IOUtils;
import net.caltano.nullcordx.utils.IdUtils;

/**
 * One shared instance, injected with the language manager and the checking factories, whose ids
 * are baked into several of the encoded packets built in onLoad.
 */
@Singleton
public class CachedPacketManagerImpl extends ManagerComponent implements CachedPacketManager {

    /**
     * Holds the parsed MessagesSettings per language and resolves which CachedMessagesImpl a
     * requested language maps to.
     */
    private final LanguageManagerImpl languageManager;
    /**
     * Source of the client entity id, teleport id, keep-alive id and ping-transaction id written
     * into packets; a packet cached here keeps the id it had when onLoad ran.
     */
    private final CheckingFactoriesImpl checkingFactories;

    /**
     * Each packet field starts as an EmptyCachedPacket, so getters return a non-null object and
     * onUnload has something to call release on even if onLoad has not run yet.
     */
    private ByteBufPacket cachedSetCompression = new EmptyCachedPacket();
    private ByteBufPacket cachedJoin = new EmptyCachedPacket();
    private ByteBufPacket cachedDefaultSpawnPosition = new EmptyCachedPacket();
    /**
     * Before onLoad this is a mutable empty list; onLoad replaces it with an unmodifiable list of
     * one packet per chunk in the square around the spawn chunk.
     */
    private List<ByteBufPacket> cachedEmptyChunks = new ArrayList<>();
    private ByteBufPacket cachedSetCenterChunk = new EmptyCachedPacket();
    private ByteBufPacket cachedTimeUpdate = new EmptyCachedPacket();
    private ByteBufPacket cachedPlayerAbilitiesFlying = new EmptyCachedPacket();
    private ByteBufPacket cachedPlayerAbilitiesDefault = new EmptyCachedPacket();
    private ByteBufPacket cachedLevitateZero = new EmptyCachedPacket();
    private ByteBufPacket cachedRemoveEffectLevitate = new EmptyCachedPacket();
    private ByteBufPacket cachedSynchronizePlayerPositionHandCaptcha = new EmptyCachedPacket();
    private ByteBufPacket cachedSetSlotMap = new EmptyCachedPacket();
    private ByteBufPacket cachedSetSlotReset = new EmptyCachedPacket();
    private ByteBufPacket cachedGameModeDefault = new EmptyCachedPacket();
    private ByteBufPacket cachedGameModeSurvival = new EmptyCachedPacket();
    private ByteBufPacket cachedStartWaitingChunks = new EmptyCachedPacket();
    /**
     * The default entry pairs an empty packet with the name "NullCordX" and a random UUID; onLoad
     * replaces it with the configured player-list name and its offline UUID.
     */
    private CachedPlayerInfo cachedPlayerInfo = new CachedPlayerInfo(new EmptyCachedPacket(), "NullCordX", UUID.randomUUID());
    /**
     * Unlike the other fields this starts null and stays null unless SEND_EXPERIENCE_BY_TIMEOUT is
     * on; onUnload checks for null before releasing it.
     */
    private CachedArrayPackets cachedExperience = null;
    private ByteBufPacket cachedKeepAlive = new EmptyCachedPacket();
    private ByteBufPacket cachedPingTransaction = new EmptyCachedPacket();
    private ByteBufPacket cachedSynchronizePlayerPosition = new EmptyCachedPacket();
    private ByteBufPacket cachedSynchronizePlayerPositionCentered = new EmptyCachedPacket();
    /**
     * Keyed by protocol state; onLoad fills only GAME and CONFIGURATION_FILTER, so a lookup for
     * any other protocol returns null.
     */
    private final Map<Protocol, ByteBufPacket> cachedPluginMessage = new EnumMap<>(Protocol.class);
    private ByteBufPacket cachedRegistryData = new EmptyCachedPacket();
    private ByteBufPacket cachedFinishConfiguration = new EmptyCachedPacket();
    /**
     * Replaced as a whole in onLoad rather than edited, so readers see either the constructor's
     * map or a complete freshly built one.
     */
    private Map<LanguageType, CachedMessagesImpl> cachedMessages;

    /**
     * Closures queued by onLoad, one per language; executePostTasks runs them later.
     */
    private final List<Runnable> postTasks = new ArrayList<>();

    @Inject
    public CachedPacketManagerImpl(NullCordXLogger logger, NullCordXImpl nullCordX, LanguageManagerImpl languageManager, CheckingFactoriesImpl checkingFactories) {
        // The string names this component for the ManagerComponent base class.
        super(logger, nullCordX, "CachedPacketManager");

        this.languageManager = languageManager;
        this.checkingFactories = checkingFactories;

        // Deliberately empty: before onLoad the default language has no kick packets for any
        // protocol.
        Map<Protocol, Map<KickType, ByteBufPacket>> kickMessages = new EnumMap<>(Protocol.class);

        Map<LanguageType, CachedMessagesImpl> cachedMessages = new EnumMap<>(LanguageType.class);
        // Seeds only the default language with empty chat packets and a null pick-captcha entry,
        // so getCachedMessagesByLanguage has an entry to resolve before onLoad replaces this map.
        cachedMessages.put(languageManager.getDefaultLanguage(), new CachedMessagesImpl(kickMessages,
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                new EmptyCachedPacket(),
                null));

        this.cachedMessages = cachedMessages;
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // Set-compression uses the proxy's configured threshold; the -1 fills the argument that
        // createKickPacket passes as its compression threshold for LOGIN.
        cachedSetCompression = CachedPacket.create(new SetCompression(BungeeCord.getInstance().config.getCompressionThreshold()), Protocol.LOGIN, -1);
        Random random = FastRandom.getFastRandom();

        // An unknown GAME_MODE value makes the lookup return null, and the check below then falls
        // back to SURVIVAL; the same resolved mode is reused for cachedGameModeDefault.
        ProtocolGameEventChangeGameMode gameEventChangeGameMode = ProtocolGameEventChangeGameMode.getGameModeByValue(AntibotSettings.IMP.ANTIBOT.DIMENSION.GAME_MODE);
        if (gameEventChangeGameMode == null) {
            gameEventChangeGameMode = ProtocolGameEventChangeGameMode.SURVIVAL;
        }
        // The login packet carries the client entity id that the effect packets below also target,
        // plus a fresh random long drawn each time onLoad runs.
        cachedJoin = CachedPacket.create(new LoginPacket(checkingFactories.getClientId(),
                nullCordX.getUsedDimensionType(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.HARDCORE_MODE,
                gameEventChangeGameMode,
                random.nextLong()
        ), Protocol.FILTER);

        AntibotSettings.ANTIBOT.DIMENSION.LOCATION location = AntibotSettings.IMP.ANTIBOT.DIMENSION.LOCATION;

        // Spawn coordinates are truncated toward zero by the int casts, so a configured X of -20.7
        // becomes -20.
        cachedDefaultSpawnPosition = CachedPacket.create(
                new DefaultSpawnPositionPacket(new ProtocolPosition((int) location.X, (int) location.Y, (int) location.Z), 0F),
                Protocol.FILTER);
        // The cast binds before the shift, so the coordinate is truncated and then
        // arithmetic-shifted by 4, which floors division by 16: X 100.7 gives 100 then chunk 6, X
        // -20.5 gives -20 then chunk -2.
        int chunkXOffset = (int) location.X >> 4;
        int chunkZOffset = (int) location.Z >> 4;
        int chunkEdgeSize = AntibotSettings.IMP.ANTIBOT.DIMENSION.CHUNK_EDGE_SIZE;
        List<ByteBufPacket> cachedEmptyChunks = new ArrayList<>();
        // Both loops are inclusive, so an edge size of e gives (2e+1)^2 chunks: e=2 yields a 5x5
        // square of 25 packets centred on the spawn chunk; a negative edge size yields none.
        for (int chunkX = chunkXOffset - chunkEdgeSize; chunkX <= chunkXOffset + chunkEdgeSize; chunkX++) {
            for (int chunkZ = chunkZOffset - chunkEdgeSize; chunkZ <= chunkZOffset + chunkEdgeSize; chunkZ++) {
                cachedEmptyChunks.add(CachedPacket.create(new EmptyChunkPacket(chunkX, chunkZ), Protocol.FILTER));
            }
        }
        // Wrapped as unmodifiable before publishing, so callers of getCachedEmptyChunks cannot
        // change the set of cached chunks.
        this.cachedEmptyChunks = Collections.unmodifiableList(cachedEmptyChunks);

        // The centre chunk is the same spawn chunk the loop above is built around.
        cachedSetCenterChunk = CachedPacket.create(new SetCenterChunkPacket(chunkXOffset, chunkZOffset), Protocol.FILTER);

        cachedTimeUpdate = CachedPacket.create(new TimeUpdatePacket(1, AntibotSettings.IMP.ANTIBOT.DIMENSION.TIME), Protocol.FILTER);
        // The flying and default ability packets share the same two speed values and differ only
        // in the second and third flags.
        cachedPlayerAbilitiesFlying = CachedPacket.create(new PlayerAbilitiesPacket(true, true, true, false, 0.05F, 0.1f), Protocol.FILTER);
        cachedPlayerAbilitiesDefault = CachedPacket.create(new PlayerAbilitiesPacket(true, false, false, false, 0.05F, 0.1f), Protocol.FILTER);
        // Effect and removal both target the client id used in the login packet, with amplifier
        // byte -1 and a duration of Integer.MAX_VALUE.
        cachedLevitateZero = CachedPacket.create(new EntityEffectPacket(checkingFactories.getClientId(), ProtocolEffectType.LEVITATE, (byte) -1, Integer.MAX_VALUE, false, false, false), Protocol.FILTER);
        cachedRemoveEffectLevitate = CachedPacket.create(new RemoveEntityEffectPacket(checkingFactories.getClientId(), ProtocolEffectType.LEVITATE), Protocol.FILTER);

        // Uses the same position as the other teleports but with angles 90 and 38 instead of 90
        // and 0; all three position packets carry the same waiting teleport id.
        cachedSynchronizePlayerPositionHandCaptcha = CachedPacket.create(new SynchronizePlayerPositionPacket(location.X, location.Y, location.Z, 90F, 38F, checkingFactories.getWaitingTeleportId()), Protocol.FILTER);

        // Both slot packets address window 0 and the configured captcha slot: one puts a single
        // FILLED_MAP there, the other writes a null item with count 0.
        cachedSetSlotMap = CachedPacket.create(new SetSlotPacket(0, AntibotSettings.IMP.ANTIBOT.DIMENSION.CAPTCHA_SLOT, new SlotData(ProtocolItemType.FILLED_MAP, 1, 0)), Protocol.FILTER);
        cachedSetSlotReset = CachedPacket.create(new SetSlotPacket(0, AntibotSettings.IMP.ANTIBOT.DIMENSION.CAPTCHA_SLOT, new SlotData(null, 0, 0)), Protocol.FILTER);

        cachedGameModeDefault = CachedPacket.create(new GameEventPacket(ProtocolGameEventReason.CHANGE_GAMEMODE, gameEventChangeGameMode), Protocol.FILTER);
        cachedGameModeSurvival = CachedPacket.create(new GameEventPacket(ProtocolGameEventReason.CHANGE_GAMEMODE, ProtocolGameEventChangeGameMode.SURVIVAL), Protocol.FILTER);
        // This game event has no game mode value, so null is passed.
        cachedStartWaitingChunks = CachedPacket.create(new GameEventPacket(ProtocolGameEventReason.START_WAITING_FOR_LEVEL_CHUNKS, null), Protocol.FILTER);

        String userName = AntibotSettings.IMP.ANTIBOT.DIMENSION.PLAYER_LIST.NAME;
        // The UUID is derived from the configured name, so the same name gives the same UUID after
        // every reload.
        UUID uuid = IdUtils.usernameToOfflineUUID(userName);
        cachedPlayerInfo = new CachedPlayerInfo(CachedPacket.create(new PlayerInfoPacket(userName, uuid, AntibotSettings.IMP.ANTIBOT.DIMENSION.PLAYER_LIST.LATENCY), Protocol.FILTER), userName, uuid);

        // Builds one experience packet per whole second of the longer of the Java and Bedrock
        // timeouts, plus one for zero.
        if (AntibotSettings.IMP.ANTIBOT.DIMENSION.SEND_EXPERIENCE_BY_TIMEOUT) {
            int maxCheckTime = Math.max(AntibotSettings.IMP.ANTIBOT.MODES.JAVA.TIME_OUT, AntibotSettings.IMP.ANTIBOT.MODES.BEDROCK.TIME_OUT);
            // Integer division: timeouts 30000 and 20000 give max 30000 and count 30, so the array
            // below holds 31 packets; a max under 1000 gives count 0 and a single packet with bar
            // 0.
            int experienceMaxCount = maxCheckTime / 1000;
            ByteBufPacket[] experiencePackets = new ByteBufPacket[experienceMaxCount + 1];
            for (int i = 0; i <= experienceMaxCount; i++) {
                // For i above zero this equals i/count: with count 30, i=10 gives 1/(30/10) =
                // 0.333 and i=30 gives 1.0; i=0 is handled apart to avoid dividing by zero, and
                // the level written is i itself.
                float experienceBar = i > 0 ? 1F / (((float) experienceMaxCount / i)) : 0F;
                experiencePackets[i] = CachedPacket.create(new SetExperiencePacket(experienceBar, i, 0), Protocol.FILTER);
            }
            cachedExperience = new CachedArrayPackets(experiencePackets);
        }

        // Keep-alive is encoded for the GAME protocol, while the ping transaction next to it uses
        // FILTER like most packets here.
        cachedKeepAlive = CachedPacket.create(new KeepAlive(checkingFactories.getKeepAliveId()), Protocol.GAME);
        cachedPingTransaction = CachedPacket.create(new PingTransactionPacket(checkingFactories.getPingTransactionId()), Protocol.FILTER);

        cachedSynchronizePlayerPosition = CachedPacket.create(new SynchronizePlayerPositionPacket(location.X, location.Y, location.Z, 90F, 0F, checkingFactories.getWaitingTeleportId()), Protocol.FILTER);
        // Same as cachedSynchronizePlayerPosition except Z is shifted by 0.5.
        cachedSynchronizePlayerPositionCentered = CachedPacket.create(new SynchronizePlayerPositionPacket(location.X, location.Y, location.Z + 0.5D, 90F, 0F, checkingFactories.getWaitingTeleportId()), Protocol.FILTER);

        // The brand message is encoded separately for each protocol state that looks it up, since
        // a packet is encoded for one Protocol only.
        cachedPluginMessage.put(Protocol.GAME, CachedPacket.create(createPluginMessage(), Protocol.GAME));
        cachedPluginMessage.put(Protocol.CONFIGURATION_FILTER, CachedPacket.create(createPluginMessage(), Protocol.CONFIGURATION_FILTER));

        // Registry data is built from the same dimension type that the login packet uses, so the
        // two stay consistent.
        cachedRegistryData = CachedPacket.create(new RegistryDataPacket(nullCordX.getUsedDimensionType()), Protocol.CONFIGURATION_FILTER);
        cachedFinishConfiguration = CachedPacket.create(new FinishConfiguration(), Protocol.CONFIGURATION_FILTER);

        // Built into a new local map and assigned at the end, so the field never points at a
        // partly filled map.
        Map<LanguageType, CachedMessagesImpl> messages = new EnumMap<>(LanguageType.class);

        for (MessagesSettings settings : languageManager.getAllMessagesSettings()) {
            // Kick packets are built for the three protocol states a connection can be kicked
            // from: LOGIN, GAME and CONFIGURATION_FILTER.
            Map<Protocol, Map<KickType, ByteBufPacket>> kickMessages = createCachedMessages(settings, Protocol.LOGIN, Protocol.GAME, Protocol.CONFIGURATION_FILTER);
            // The trailing null is the pick-captcha messages, which the queued post task below
            // sets once executePostTasks runs.
            CachedMessagesImpl cachedMessages = new CachedMessagesImpl(kickMessages,
                    createMessagePacket(settings.MESSAGES.NULLCORDX.FALL_CHECKING),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.EMPTY_CHECKING),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.PROXY_CHECKING),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.COUNTRY_CHECKING),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.ASN_CHECKING),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.HAND_CAPTCHA),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.ANIMATED_HAND_CAPTCHA),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.FRAMED_CAPTCHA),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.ANIMATED_FRAMED_CAPTCHA),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.FRAMED_PUZZLE),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.ANIMATED_FRAMED_PUZZLE),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.MORE_CAPTCHA),
                    createMessagePacket(settings.MESSAGES.NULLCORDX.COMPLETED_SUCCESSFULLY),
                    null);

            // Captures this language's settings and CachedMessagesImpl; it runs only from
            // executePostTasks, so it reads the captcha generator's grouped images at that later
            // time, not during onLoad.
            postTasks.add(() -> {
                // Releases and clears any pick-captcha messages from an earlier run first, so
                // running the task again does not keep two live sets.
                Releasable oldPacket = cachedMessages.getCachedPickCaptchaMessages();
                if (oldPacket != null) {
                    oldPacket.release();
                    cachedMessages.setCachedPickCaptchaMessages(null);
                }

                Map<String, GroupedImage> groupedImages = nullCordX.getCaptchaGenerator().getCaptchaDataSettings().getForPickCaptchaGroupedImages();
                // With no grouped images the entry is left null, which is what callers then see
                // for pick-captcha messages.
                if (groupedImages == null) {
                    return;
                }

                Map<String, ByteBufPacket> answerMessages = new HashMap<>();
                for (String answer : groupedImages.keySet()) {
                    // Looks up a display name for the answer key in the language's
                    // PICK_CAPTCHA_TYPES; a missing key falls back to the raw answer, e.g. answer
                    // "cat" with no entry is shown as "cat".
                    String replacesAnswer = settings.MESSAGES.NULLCORDX.PICK_CAPTCHA_TYPES.get(answer);
                    if (replacesAnswer == null) {
                        replacesAnswer = answer;
                    }
                    // The map stays keyed by the raw answer, while the text gets the display name
                    // in place of "type".
                    answerMessages.put(answer, createMessagePacket(settings.MESSAGES.NULLCORDX.PICK_CAPTCHA.replace("type", replacesAnswer)));
                }
                cachedMessages.setCachedPickCaptchaMessages(new CachedCaptchaMessagesImpl(answerMessages));
            });
            // Keyed by the settings' language type; two settings with the same type would leave
            // only the later one in the map.
            messages.put(settings.getType(), cachedMessages);
        }
        this.cachedMessages = messages;
    }

    /**
     * Returns, for each requested protocol, a KickType-to-packet map whose packets are encoded for
     * that protocol, since the same kick text needs different bytes per protocol state.
     */
    private Map<Protocol, Map<KickType, ByteBufPacket>> createCachedMessages(MessagesSettings settings, Protocol... protocols) {
        Map<Protocol, Map<KickType, ByteBufPacket>> cache = new EnumMap<>(Protocol.class);
        for (Protocol protocol : protocols) {
            Map<KickType, ByteBufPacket> kickMessages = new EnumMap<>(KickType.class);
            // One NOT_PLAYER packet is built and stored under four kick types, so those entries
            // share a single packet object instead of four copies.
            ByteBufPacket failedMessage = createKickPacket(settings.MESSAGES.NULLCORDX.NOT_PLAYER, protocol);
            kickMessages.put(KickType.PING, createKickPacket(settings.MESSAGES.NULLCORDX.BIG_PING, protocol));
            kickMessages.put(KickType.FAILED_CAPTCHA, failedMessage);
            kickMessages.put(KickType.FAILED_FALLING, failedMessage);
            kickMessages.put(KickType.FAILED_CHECK, failedMessage);
            kickMessages.put(KickType.TIMED_OUT, failedMessage);

            kickMessages.put(KickType.COUNTRY, createKickPacket(settings.MESSAGES.NULLCORDX.COUNTRY, protocol));
            kickMessages.put(KickType.ASN, createKickPacket(settings.MESSAGES.NULLCORDX.ASN, protocol));
            kickMessages.put(KickType.PROXY, createKickPacket(settings.MESSAGES.NULLCORDX.PROXY, protocol));
            kickMessages.put(KickType.BLACKLISTED_USERNAME, createKickPacket(settings.MESSAGES.NULLCORDX.BLACKLISTED_USERNAME, protocol));
            kickMessages.put(KickType.BLACKLISTED_BRAND, createKickPacket(settings.MESSAGES.NULLCORDX.BLACKLISTED_BRAND, protocol));
            kickMessages.put(KickType.ALREADY_CHECKING, createKickPacket(settings.MESSAGES.NULLCORDX.ALREADY_CHECKING, protocol));
            kickMessages.put(KickType.CHECKING_ERROR, createKickPacket(settings.MESSAGES.NULLCORDX.CHECKING_ERROR, protocol));
            kickMessages.put(KickType.BIG_PACKET, createKickPacket(settings.MESSAGES.NULLCORDX.BIG_PACKET, protocol));
            kickMessages.put(KickType.TO_MANY_PACKETS, createKickPacket(settings.MESSAGES.NULLCORDX.TO_MANY_PACKETS, protocol));
            kickMessages.put(KickType.RELOADING, createKickPacket(settings.MESSAGES.NULLCORDX.RELOADING, protocol));
            kickMessages.put(KickType.SUCCESSFULLY, createKickPacket(settings.MESSAGES.NULLCORDX.SUCCESSFULLY, protocol));
            kickMessages.put(KickType.DIRECT_CONNECTION, createKickPacket(settings.MESSAGES.NULLCORDX.DIRECT_CONNECTION, protocol));
            kickMessages.put(KickType.MANY_CHECKS_SAME, createKickPacket(settings.MESSAGES.NULLCORDX.MANY_CHECKS_SAME, protocol));
            kickMessages.put(KickType.MANY_CHECKS_DIFFERENT, createKickPacket(settings.MESSAGES.NULLCORDX.MANY_CHECKS_DIFFERENT, protocol));

            // These kick texts come from BungeeCord's own translations rather than the antibot
            // language settings, so they do not vary with the MessagesSettings passed in.
            kickMessages.put(KickType.ALREADY_CONNECTED, createKickPacket(BungeeCord.getInstance().getTranslationComponent("already_connected_proxy"), protocol));
            kickMessages.put(KickType.NAME_INVALID, createKickPacket(BungeeCord.getInstance().getTranslationComponent("name_invalid"), protocol));
            kickMessages.put(KickType.NAME_TOO_LONG, createKickPacket(BungeeCord.getInstance().getTranslationComponent("name_too_long"), protocol));
            kickMessages.put(KickType.PROXY_FULL, createKickPacket(BungeeCord.getInstance().getTranslationComponent("proxy_full"), protocol));
            // The proxy's game version string is put in place of "version" in the outdated server
            // and client texts.
            kickMessages.put(KickType.OUTDATED_SERVER, createKickPacket(BungeeCord.getInstance().getTranslationComponent("outdated_server").replace("version", BungeeCord.getInstance().getGameVersion()), protocol));
            kickMessages.put(KickType.OUTDATED_CLIENT, createKickPacket(BungeeCord.getInstance().getTranslationComponent("outdated_client").replace("version", BungeeCord.getInstance().getGameVersion()), protocol));
            cache.put(protocol, kickMessages);
        }
        return cache;
    }

    @Override
    protected void onUnload() {
        cachedSetCompression.release();
        cachedJoin.release();
        cachedDefaultSpawnPosition.release();

        for (ByteBufPacket packet : cachedEmptyChunks) {
            packet.release();
        }
        cachedSetCenterChunk.release();
        cachedTimeUpdate.release();
        cachedPlayerAbilitiesFlying.release();
        cachedPlayerAbilitiesDefault.release();
        cachedLevitateZero.release();
        cachedRemoveEffectLevitate.release();
        cachedSynchronizePlayerPositionHandCaptcha.release();
        cachedSetSlotMap.release();
        cachedSetSlotReset.release();
        cachedGameModeDefault.release();
        cachedGameModeSurvival.release();
        cachedStartWaitingChunks.release();
        cachedPlayerInfo.release();
        if (cachedExperience != null) {
            cachedExperience.release();
            // Nulled after release so a second onUnload skips it through the null check above.
            cachedExperience = null;
        }
        cachedKeepAlive.release();
        cachedPingTransaction.release();
        cachedSynchronizePlayerPosition.release();
        cachedSynchronizePlayerPositionCentered.release();

        for (ByteBufPacket packet : cachedPluginMessage.values()) {
            packet.release();
        }
        cachedRegistryData.release();
        cachedFinishConfiguration.release();

        for (CachedMessagesImpl messages : this.cachedMessages.values()) {
            messages.release();
        }
    }

    /**
     * Runs each queued task in order; a failing task is logged at SEVERE and the loop moves on, so
     * one language's error does not stop the rest.
     */
    public void executePostTasks() {
        for (Runnable task : postTasks) {
            try {
                task.run();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to execute post task", e);
            }
        }
    }

    @Override
    public CachedMessagesImpl getCachedMessagesByLanguage(LanguageType type) {
        // Passes the whole per-language map to the language manager, which picks the entry for the
        // requested type.
        return languageManager.calculateMessageDataByType(cachedMessages, type);
    }

    public ByteBufPacket getCachedPluginMessageByProtocol(Protocol protocol) {
        // Returns null for any protocol other than GAME or CONFIGURATION_FILTER, and before onLoad
        // has run.
        return cachedPluginMessage.get(protocol);
    }

    /**
     * Encodes the brand "NullCordX" as a protocol string into a temporary heap buffer and copies
     * its bytes out as the payload of an "MC|Brand" plugin message.
     */
    private static DefinedPacket createPluginMessage() {
        ByteBuf brand = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
        try {
            DefinedPacket.writeString("NullCordX", brand);
            // ByteBufUtil.getBytes copies the readable bytes into a new array, so the packet keeps
            // no reference to the buffer freed in the finally block.
            return new PluginMessage("MC|Brand", ByteBufUtil.getBytes(brand), false);
        } finally {
            // Runs on both the normal and the exception path, so the temporary buffer is always
            // handed back for release.
            CachedPacket.releaseByteBufSafe(brand);
        }
    }

    /**
     * Builds the same kick twice: a modern packet from the full component and a legacy packet from
     * the component serialized with colour downsampling and parsed back into a BungeeCord
     * component.
     */
    private static CachedModernAndLegacyPacket<CachedPacket> createKickPacket(ReadyComponentMessage message, Protocol protocol) {
        Component component = message.getComponent();
        String jsonKickLegacy = GsonComponentSerializer.colorDownsamplingGson().serialize(component);
        int compressThreshold = -1;
        List<Integer> versions = ProtocolConstants.SUPPORTED_VERSION_IDS;
        // LOGIN kicks use threshold -1 and SUPPORTED_VERSION_IDS; every other protocol uses the
        // proxy's compression threshold and SUPPORTED_VERSION_IDS_CHANGED.
        if (protocol != Protocol.LOGIN) {
            compressThreshold = BungeeCord.getInstance().config.getCompressionThreshold();
            versions = ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED;
        }
        return new CachedModernAndLegacyPacket<>(
                CachedPacket.create(new Kick(message), protocol, compressThreshold, versions),
                CachedPacket.create(new Kick(ComponentSerializer.deserialize(jsonKickLegacy)), protocol, compressThreshold, versions));
    }

    /**
     * Builds a modern chat packet from the message and a legacy one from its colour-downsampled
     * JSON, both tagged with the configured chat type.
     */
    public static CachedMessagePacket createMessagePacket(ReadyComponentMessage message) {
        Component component = message.getComponent();
        String jsonMessageLegacy = GsonComponentSerializer.colorDownsamplingGson().serialize(component);
        // A plain variant made from the message's legacy text, used only for the action bar pair
        // below.
        String jsonPlainMessageLegacy = ComponentSerializer.toString(new TextComponent(message.toLegacyText()));
        byte chatType = (byte) AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.MESSAGE_TYPE;

        ByteBufPacket cachedActionBarLegacy = null;
        // Only chat type 2 gets the extra pair: a FILTER chat packet with the plain text and a
        // GAME-protocol Title set to ACTIONBAR; for any other type this stays null.
        if (chatType == 2) {
            Title actionBar = new Title();
            actionBar.setAction(Title.Action.ACTIONBAR);
            actionBar.setText(ComponentSerializer.deserialize(jsonMessageLegacy));
            cachedActionBarLegacy = new CachedMessagePacket.CachedActionBarLegacy(CachedPacket.create(new UniversalChatPacket(ComponentSerializer.deserialize(jsonPlainMessageLegacy), chatType), Protocol.FILTER),
                    CachedPacket.create(actionBar, Protocol.GAME));
        }
        return new CachedMessagePacket(CachedPacket.create(new UniversalChatPacket(message, chatType), Protocol.FILTER),
                CachedPacket.create(new UniversalChatPacket(ComponentSerializer.deserialize(jsonMessageLegacy), chatType), Protocol.FILTER),
                cachedActionBarLegacy);
    }

    public LanguageManagerImpl getLanguageManager() {
        return languageManager;
    }

    public CheckingFactoriesImpl getCheckingFactories() {
        return checkingFactories;
    }

    public ByteBufPacket getCachedSetCompression() {
        return cachedSetCompression;
    }

    public ByteBufPacket getCachedJoin() {
        return cachedJoin;
    }

    public ByteBufPacket getCachedDefaultSpawnPosition() {
        return cachedDefaultSpawnPosition;
    }

    /**
     * Returns the unmodifiable list after onLoad, and the initial empty mutable list before it.
     */
    public List<ByteBufPacket> getCachedEmptyChunks() {
        return cachedEmptyChunks;
    }

    public ByteBufPacket getCachedSetCenterChunk() {
        return cachedSetCenterChunk;
    }

    public ByteBufPacket getCachedTimeUpdate() {
        return cachedTimeUpdate;
    }

    public ByteBufPacket getCachedPlayerAbilitiesFlying() {
        return cachedPlayerAbilitiesFlying;
    }

    public ByteBufPacket getCachedPlayerAbilitiesDefault() {
        return cachedPlayerAbilitiesDefault;
    }

    public ByteBufPacket getCachedLevitateZero() {
        return cachedLevitateZero;
    }

    public ByteBufPacket getCachedRemoveEffectLevitate() {
        return cachedRemoveEffectLevitate;
    }

    @Override
    public ByteBufPacket getCachedSynchronizePlayerPositionHandCaptcha() {
        return cachedSynchronizePlayerPositionHandCaptcha;
    }

    @Override
    public ByteBufPacket getCachedSetSlotMap() {
        return cachedSetSlotMap;
    }

    @Override
    public ByteBufPacket getCachedSetSlotReset() {
        return cachedSetSlotReset;
    }

    @Override
    public ByteBufPacket getCachedGameModeDefault() {
        return cachedGameModeDefault;
    }

    @Override
    public ByteBufPacket getCachedGameModeSurvival() {
        return cachedGameModeSurvival;
    }

    public ByteBufPacket getCachedStartWaitingChunks() {
        return cachedStartWaitingChunks;
    }

    public CachedPlayerInfo getCachedPlayerInfo() {
        return cachedPlayerInfo;
    }

    public CachedArrayPackets getCachedExperience() {
        // Null when SEND_EXPERIENCE_BY_TIMEOUT is off, before onLoad, and after onUnload.
        return cachedExperience;
    }

    public ByteBufPacket getCachedKeepAlive() {
        return cachedKeepAlive;
    }

    public ByteBufPacket getCachedPingTransaction() {
        return cachedPingTransaction;
    }

    @Override
    public ByteBufPacket getCachedSynchronizePlayerPosition() {
        return cachedSynchronizePlayerPosition;
    }

    @Override
    public ByteBufPacket getCachedSynchronizePlayerPositionCentered() {
        return cachedSynchronizePlayerPositionCentered;
    }

    public Map<Protocol, ByteBufPacket> getCachedPluginMessage() {
        // Returns the live EnumMap, so changes by a caller affect what
        // getCachedPluginMessageByProtocol returns.
        return cachedPluginMessage;
    }

    public ByteBufPacket getCachedRegistryData() {
        return cachedRegistryData;
    }

    public ByteBufPacket getCachedFinishConfiguration() {
        return cachedFinishConfiguration;
    }

    public Map<LanguageType, CachedMessagesImpl> getCachedMessages() {
        // Returns the map currently in use; after onLoad this is a different map object from the
        // one returned before it.
        return cachedMessages;
    }

    public List<Runnable> getPostTasks() {
        // Returns the live list that onLoad appends to and executePostTasks iterates.
        return postTasks;
    }

}
