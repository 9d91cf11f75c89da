/*
 * Looks up MessagesSettings by LanguageType. It exposes a default language, the collection of all
 * settings, and an absolute default settings object.
 */
package net.caltano.nullcordx.api;

import java.util.Collection;

import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;

public interface LanguageManager {
    LanguageType getDefaultLanguage();

    MessagesSettings getMessagesSettings(LanguageType languageType);

    /**
     * The no-argument overload takes no language type, unlike the overload below it.
     */
    MessagesSettings getMessagesSettingsByLanguage();

    MessagesSettings getMessagesSettingsByLanguage(LanguageType languageType);

    Collection<MessagesSettings> getAllMessagesSettings();

    MessagesSettings getAbsoluteDefaultMessagesSettings();
}
