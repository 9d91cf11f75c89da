package net.caltano.nullcordx.api.config.messages;

import java.util.Locale;

/**
 * The languages the default settings name; the constant is the client locale upper-cased.
 */
public enum LanguageType {

    EN_US,
    ES_ES,
    RU_RU;

    /**
     * The locale code, as in messages_&lt;name&gt;.yml.
     */
    public String getName() {
        // Locale.ROOT keeps the result the same under every default locale. For example, EN_US
        // gives en_us.
        return this.name().toLowerCase(Locale.ROOT);
    }
}
