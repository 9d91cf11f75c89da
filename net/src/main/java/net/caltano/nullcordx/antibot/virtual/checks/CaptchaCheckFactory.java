/*
 * Builds per-language caches of the wrong-captcha chat packets and keeps the captcha settings as
 * protected fields for subclasses. The constructor installs a placeholder that holds only an empty
 * packet array for the default language, so messagesByLanguage is set from the start. lazyLoad
 * replaces the placeholder with one packet per attempt count for every configured language, and
 * unload releases those packets. The lazyLoaded flag makes repeated calls of either method return
 * early.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.caltano.nullcordx.LanguageManagerImpl;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.ConditionData;
import net.caltano.nullcordx.api.checking.LazyLoadedCheckingFactory;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.cache.CachedArrayPackets;
import net.caltano.nullcordx.cache.CachedMessagesByLanguage;
import net.caltano.nullcordx.cache.CachedPacketManagerImpl;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;

public abstract class CaptchaCheckFactory extends LazyLoadedCheckingFactory {
    /**
     * The check class this factory produces, reported by getType.
     */
    private final Class<? extends AbstractVirtualChecking> type;
    protected final LanguageManagerImpl languageManager;
    protected final int maxAttempts;
    protected final int maxSolves;
    protected final boolean newCaptchaOnFail;
    protected final String answerPrefix;

    protected CachedMessagesByLanguage<CachedArrayPackets> messagesByLanguage;

    public CaptchaCheckFactory(String name, ConditionData conditionData,
                               Class<? extends AbstractVirtualChecking> type,
                               LanguageManagerImpl languageManager,
                               int maxAttempts, int maxSolves, boolean newCaptchaOnFail, String answerPrefix) {
        super(name, conditionData);
        this.type = type;
        this.languageManager = languageManager;
        this.maxAttempts = maxAttempts;
        this.maxSolves = maxSolves;
        this.newCaptchaOnFail = newCaptchaOnFail;
        this.answerPrefix = answerPrefix;

        Map<LanguageType, CachedArrayPackets> cachedAttemptsMessagesMap = new EnumMap<>(LanguageType.class);
        // The placeholder array is empty, so no attempt message can be taken from it before
        // lazyLoad runs.
        cachedAttemptsMessagesMap.put(languageManager.getDefaultLanguage(), new CachedArrayPackets(new ByteBufPacket[0]));
        this.messagesByLanguage = new CachedMessagesByLanguage<>(this.languageManager, cachedAttemptsMessagesMap);
    }

    @Override
    public Class<? extends AbstractVirtualChecking> getType() {
        return type;
    }

    @Override
    public void lazyLoad() {
        if (lazyLoaded) return;

        Map<LanguageType, CachedArrayPackets> messagesByLanguage = new EnumMap<>(LanguageType.class);

        for (MessagesSettings messagesSettings : languageManager.getAllMessagesSettings()) {
            // Indexed by attempt count from 0 to maxAttempts inclusive, so the array is one longer
            // than maxAttempts. With maxAttempts 3 it holds four packets, for counts 0, 1, 2 and
            // 3.
            ByteBufPacket[] messageAttempts = new ByteBufPacket[maxAttempts + 1];

            ReadyComponentMessage readyComponentMessage = messagesSettings.MESSAGES.NULLCORDX.CAPTCHA_WRONG;

            for (int i = 0; i <= maxAttempts; i++) {
                // Each packet is serialized here with the "attempts" placeholder replaced by the
                // index, so a check can pick a ready packet by count.
                messageAttempts[i] = CachedPacketManagerImpl.createMessagePacket(
                        readyComponentMessage.replace("attempts", String.valueOf(i))
                );
            }

            messagesByLanguage.put(messagesSettings.getType(), new CachedArrayPackets(messageAttempts));
        }

        // The unmodifiable wrapper stops holders of this cache from changing the per-language
        // entries. The constructor's placeholder is replaced, not released.
        this.messagesByLanguage = new CachedMessagesByLanguage<>(languageManager, Collections.unmodifiableMap(messagesByLanguage));

        lazyLoaded = true;
    }

    @Override
    public void unload() {
        if (!lazyLoaded) return;

        // After release the field still refers to the released cache; only a later lazyLoad
        // installs a fresh one.
        messagesByLanguage.release();

        lazyLoaded = false;
    }
}
