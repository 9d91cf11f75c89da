/*
 * Holds the settings for a combined fall and hand captcha check, and prepares the network packets
 * and fall data that the checks share. The constructor only stores settings and sets empty
 * placeholders. lazyLoad builds the real objects from configuration. These are the block set, the
 * position packet, a single-block place and remove pair below the spawn, fall data for two client
 * lists, and one wrong-answer message per attempt count for every language. unload releases what
 * lazyLoad built. The lazyLoaded flag pairs the two, so a second lazyLoad or unload in a row does
 * nothing.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.md_5.bungee.protocol.Protocol;
import net.caltano.nullcordx.LanguageManagerImpl;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.ConditionData;
import net.caltano.nullcordx.api.checking.LazyLoadedCheckingFactory;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.cache.CachedPacketManagerImpl;
import net.caltano.nullcordx.cache.CachedPerVersionFallData;
import net.caltano.nullcordx.cache.EmptyCachedPacket;
import net.caltano.nullcordx.cache.FallDataManager;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.ProtocolBlockType;
import net.caltano.nullcordx.protocol.ProtocolPosition;
import net.caltano.nullcordx.protocol.packets.SynchronizePlayerPositionPacket;

public abstract class FallAndHandCaptchaCheckFactory extends LazyLoadedCheckingFactory {
    private final Class<? extends AbstractVirtualChecking> type;
    private final LanguageManagerImpl languageManager;
    private final AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_CAPTCHA_TEMPLATE data;
    private final ForkJoinPool executor;
    private final CheckingFactoriesImpl checkingFactories;

    protected final int maxAttempts;
    protected final int maxSolves;
    protected boolean newCaptchaOnFail;
    protected final String answerPrefix;

    /**
     * These start as empty placeholders so the fields are never null before lazyLoad replaces
     * them.
     */
    protected ByteBufPacket tempCachedBlockPlacePacket = new EmptyCachedPacket();
    protected ByteBufPacket tempCachedBlockRemovePacket = new EmptyCachedPacket();
    protected ByteBufPacket cachedSynchronizePlayerPosition = new EmptyCachedPacket();
    protected CachedPerVersionFallData cachedFallDataForJavaList = new CachedPerVersionFallData(new Int2ObjectOpenHashMap<>());
    protected CachedPerVersionFallData cachedFallDataForGeyserList = new CachedPerVersionFallData(new Int2ObjectOpenHashMap<>());
    /**
     * Reassigned by lazyLoad, so it is not final.
     */
    protected CachedMessagesByLanguage<CachedArrayPackets> messagesByLanguage;

    public FallAndHandCaptchaCheckFactory(String name, ConditionData conditionData, Class<? extends AbstractVirtualChecking> type, LanguageManagerImpl languageManager, AntibotSettings.ANTIBOT.MODES_TEMPLATES.FALL_AND_CAPTCHA_TEMPLATE data, ForkJoinPool executor, CheckingFactoriesImpl checkingFactories, int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answerPrefix) {
        super(name, conditionData);
        this.type = type;
        this.languageManager = languageManager;
        this.data = data;
        this.executor = executor;
        this.checkingFactories = checkingFactories;
        this.maxAttempts = maxAttempts;
        this.maxSolves = maxSolves;
        this.newCaptchaOnFail = newCaptchaOnFail;
        this.answerPrefix = answerPrefix;
        // Until lazyLoad runs, only the default language is mapped, and it maps to a zero-length
        // packet array.
        Map<LanguageType, CachedArrayPackets> cachedAttemptsMessagesMap = new EnumMap<>(LanguageType.class);
        cachedAttemptsMessagesMap.put(languageManager.getDefaultLanguage(), new CachedArrayPackets(new ByteBufPacket[0]));
        this.messagesByLanguage = new CachedMessagesByLanguage<>(this.languageManager, cachedAttemptsMessagesMap);
    }

    @Override
    public Class<? extends AbstractVirtualChecking> getType() {
        return this.type;
    }

    @Override
    public void lazyLoad() {
        // Makes repeat calls no-ops until unload resets the flag.
        if (lazyLoaded) {
            return;
        }
        Set<ProtocolBlockType> blockTypes = new HashSet<>();
        for (String block : data.HIT_PLATFORM_BLOCKS) {
            // An entry of "*" adds the whole default block set. Other entries are matched by enum
            // name, upper-cased with Locale.ROOT so the result does not depend on the system
            // locale. For example, "stone" becomes STONE. The HashSet drops duplicates.
            if (block.equalsIgnoreCase("*")) {
                blockTypes.addAll(ProtocolBlockType.getDefaultBlocks());
                continue;
            }
            ProtocolBlockType blockType;
            try {
                blockType = ProtocolBlockType.valueOf(block.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                // An unknown name is logged and skipped, so one bad entry does not stop the load.
                checkingFactories.getLogger().warning("Failed to parse block type '" + block + "' for fall and hand captcha check '" + this.getName() + "'");
                continue;
            }
            blockTypes.add(blockType);
        }
        // Sync Player Position
        AntibotSettings.ANTIBOT.DIMENSION.LOCATION location = AntibotSettings.IMP.ANTIBOT.DIMENSION.LOCATION;
        // The position packet uses the configured X and Z, the template's SPAWN_HEIGHT, a fixed
        // yaw of 90 and pitch of 38, and the waiting teleport id. It is encoded once and shared.
        // The place and remove packets that follow target SPAWN_HEIGHT - 1 at the same X and Z.
        // The (int) cast truncates toward zero, so 10.7 becomes 10 and -0.5 becomes 0.
        final SynchronizePlayerPositionPacket synchronizePlayerPositionPacket = new SynchronizePlayerPositionPacket(location.X, data.SPAWN_HEIGHT, location.Z, 90.0F, 38.0F, checkingFactories.getWaitingTeleportId());
        cachedSynchronizePlayerPosition = CachedPacket.create(synchronizePlayerPositionPacket, Protocol.FILTER);
        // Block place packet
        tempCachedBlockPlacePacket = FallCheckFactory.createSingleBlock(new ProtocolPosition((int) location.X, data.SPAWN_HEIGHT - 1, (int) location.Z), ProtocolBlockType.STONE);
        // Block remove packet
        tempCachedBlockRemovePacket = FallCheckFactory.createSingleBlock(new ProtocolPosition((int) location.X, data.SPAWN_HEIGHT - 1, (int) location.Z), ProtocolBlockType.AIR);
        // Fall data
        cachedFallDataForJavaList = FallDataManager.createCachedPerVersionFallData(executor, data.SPAWN_HEIGHT, data.HIT_PLATFORM_MIN_HEIGHT, data.HIT_PLATFORM_MAX_HEIGHT, data.HIT_PLATFORM_ENABLED, false, blockTypes);
        // Built the same way as the Java list except that the boolean flag is true, giving a
        // separate cache for the Geyser list.
        cachedFallDataForGeyserList = FallDataManager.createCachedPerVersionFallData(executor, data.SPAWN_HEIGHT, data.HIT_PLATFORM_MIN_HEIGHT, data.HIT_PLATFORM_MAX_HEIGHT, data.HIT_PLATFORM_ENABLED, true, blockTypes);
        // Messages
        Map<LanguageType, CachedArrayPackets> messagesByLanguage = new EnumMap<>(LanguageType.class);
        for (MessagesSettings messagesSettings : languageManager.getAllMessagesSettings()) {
            // The array has maxAttempts + 1 slots, so slot i holds the message with "attempts"
            // replaced by i. With maxAttempts 3 it holds four packets, for 0, 1, 2 and 3.
            ByteBufPacket[] messageAttempts = new ByteBufPacket[maxAttempts + 1];
            ReadyComponentMessage readyComponentMessage = messagesSettings.MESSAGES.NULLCORDX.CAPTCHA_WRONG;
            for (int i = 0; i <= maxAttempts; i++) {
                messageAttempts[i] = CachedPacketManagerImpl.createMessagePacket(readyComponentMessage.replace("attempts", String.valueOf(i)));
            }
            messagesByLanguage.put(messagesSettings.getType(), new CachedArrayPackets(messageAttempts));
        }
        // This replaces the constructor's default-only map with one entry per configured language,
        // wrapped so it cannot be changed.
        this.messagesByLanguage = new CachedMessagesByLanguage<>(this.languageManager, Collections.unmodifiableMap(messagesByLanguage));
        this.lazyLoaded = true;
    }

    @Override
    public void unload() {
        // Only a loaded factory releases anything. After release the fields still point to the
        // released objects until the next lazyLoad reassigns them, so they should not be used in
        // between.
        if (!lazyLoaded) {
            return;
        }
        tempCachedBlockPlacePacket.release();
        tempCachedBlockRemovePacket.release();
        cachedSynchronizePlayerPosition.release();
        cachedFallDataForJavaList.release();
        cachedFallDataForGeyserList.release();
        messagesByLanguage.release();
        this.lazyLoaded = false;
    }
}
