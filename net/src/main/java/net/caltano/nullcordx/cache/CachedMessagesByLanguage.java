/*
 * Holds one releasable value per language, lets the language manager resolve which one to use, and
 * frees every stored value on release.
 */
package net.caltano.nullcordx.cache;

import java.util.Map;

import net.caltano.nullcordx.LanguageManagerImpl;
import net.caltano.nullcordx.api.Releasable;
import net.caltano.nullcordx.api.config.messages.LanguageType;

public class CachedMessagesByLanguage<T extends Releasable> implements Releasable {

    private final LanguageManagerImpl languageManager;
    private final Map<LanguageType, T> messagesByLanguage;

    @Override
    public void release() {
        for (T packet : messagesByLanguage.values()) {
            packet.release();
        }
    }

    public T getCachedMessages(LanguageType type) {
        // The whole map and the requested type go to calculateMessageDataByType, which alone
        // decides which entry comes back.
        return languageManager.calculateMessageDataByType(messagesByLanguage, type);
    }

    public CachedMessagesByLanguage(LanguageManagerImpl languageManager, Map<LanguageType, T> messagesByLanguage) {
        this.languageManager = languageManager;
        this.messagesByLanguage = messagesByLanguage;
    }
}
