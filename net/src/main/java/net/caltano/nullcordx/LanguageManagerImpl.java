/*
 * Loads one MessagesSettings per LanguageType from YAML files under NullCordX/translates, and
 * picks which one a caller gets. The constructor builds a built-in EN_US fallback before any file
 * is read. onLoad parses the configured default language, copies bundled resources to disk when a
 * file is missing, and loads each language into a fresh map. It publishes that map only at the
 * end. Lookups go through calculateMessageDataByType: the requested language, then the default
 * language, then the built-in fallback.
 */
package net.caltano.nullcordx;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

import net.caltano.nullcordx.api.LanguageManager;
import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.config.serializers.ReadyPrefixMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

@Singleton
public class LanguageManagerImpl extends ManagerComponent implements LanguageManager {

    /**
     * Starts empty and is replaced by an unmodifiable map at the end of onLoad, so lookups made
     * before then find nothing and fall back.
     */
    private Map<LanguageType, MessagesSettings> languages = new EnumMap<>(LanguageType.class);
    private LanguageType defaultLanguage = LanguageType.EN_US;
    /**
     * Returned when neither the requested nor the default language was loaded; onLoad replaces it
     * with the EN_US settings read from disk.
     */
    private MessagesSettings absoluteDefaultMessagesSettings;

    @Inject
    public LanguageManagerImpl(
            NullCordXLogger logger,
            NullCordXImpl nullCordX
    ) {
        super(logger, nullCordX, "LanguageManager");

        SerializerConfig serializerConfig = new SerializerConfig.Builder()
                .setCommentValueIndent(1)
                .setFieldNameStyle(NameStyle.MACRO_CASE)
                .setNodeNameStyle(NameStyle.KEBAB_CASE)
                .registerSerializer(new ReadyComponentMessageSerializer())
                .registerSerializer(new ReadyPrefixMessageSerializer())
                .build();
        // Built before any file is read, so a usable fallback exists even if onLoad fails
        // completely.
        absoluteDefaultMessagesSettings = new MessagesSettings(serializerConfig, defaultLanguage);
        absoluteDefaultMessagesSettings.MESSAGES.BUNGEECORD.loadMessages();
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // The path is relative to the process working directory.
        File translatesDirectory = new File("NullCordX", "translates" + File.separator);
        if (!translatesDirectory.exists()) {
            translatesDirectory.mkdirs();
        }

        String language = ConfigSettings.IMP.LANGUAGE.DEFAULT_TRANSLATION;
        try {
            // valueOf throws for an unknown or null name, and the catch falls back to EN_US; for
            // example "de_de" upper-cases to "DE_DE" and matches only if such a constant exists.
            defaultLanguage = LanguageType.valueOf(language.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            logger.warning("Unknown language '" + language + "'!");
            defaultLanguage = LanguageType.EN_US;
        }
        logger.info("Using default language '" + defaultLanguage + "'");

        // Filled locally and published in one assignment at the end, so readers never see a partly
        // built map.
        Map<LanguageType, MessagesSettings> languages = new EnumMap<>(LanguageType.class);
        for (LanguageType type : LanguageType.values()) {
            String fileMame = "messages_" + type.getName() + ".yml";
            try {
                File messageFile = new File(translatesDirectory, fileMame);
                try (InputStream supportedFileInputStream = getClass().getClassLoader().getResourceAsStream("translates/" + fileMame)) {
                    // A missing file is created from the bundled resource when there is one. With
                    // no resource, only the default language goes on; its settings are still built
                    // and reloaded from a path that may not exist.
                    if (!messageFile.exists()) {
                        if (supportedFileInputStream != null) {
                            Files.copy(supportedFileInputStream, messageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } else if (type != defaultLanguage) {
                            continue;
                        }
                    }

                    Path messagePath = messageFile.toPath();
                    // Each language gets its own serializer pair because each pair is later bound
                    // to that language's settings by setPrefixSerializable.
                    ReadyComponentMessageSerializer readyComponentMessageSerializer = new ReadyComponentMessageSerializer();
                    ReadyPrefixMessageSerializer readyPrefixMessageSerializer = new ReadyPrefixMessageSerializer();
                    SerializerConfig serializerConfig = new SerializerConfig.Builder()
                            .setCommentValueIndent(1)
                            .setFieldNameStyle(NameStyle.MACRO_CASE)
                            .setNodeNameStyle(NameStyle.KEBAB_CASE)
                            .registerSerializer(readyComponentMessageSerializer)
                            .registerSerializer(readyPrefixMessageSerializer)
                            .build();
                    // The settings need the finished config, and the serializers inside it need
                    // the settings, so they are wired back after construction.
                    MessagesSettings messagesSettings = new MessagesSettings(serializerConfig, type);
                    readyComponentMessageSerializer.setPrefixSerializable(messagesSettings);
                    readyPrefixMessageSerializer.setPrefixSerializable(messagesSettings);
                    // The entry goes in before load and reload run, so it stays in the map even if
                    // either of them throws.
                    languages.put(type, messagesSettings);
                    // The bundled resource, when present, is loaded before reload reads the file
                    // on disk.
                    if (supportedFileInputStream != null) {
                        messagesSettings.load(new BufferedReader(new InputStreamReader(supportedFileInputStream, StandardCharsets.UTF_8)));
                    }
                    messagesSettings.reload(messagePath);
                    // The EN_US settings read from disk replace the built-in fallback from the
                    // constructor.
                    if (type == LanguageType.EN_US) {
                        absoluteDefaultMessagesSettings = messagesSettings;
                    }
                    logger.log(Level.INFO, "Successfully loaded " + fileMame + " file!");
                }
            } catch (Throwable e) {
                // A failure is logged per language and the loop goes on with the next type.
                logger.log(Level.WARNING, "Failed to load " + fileMame + " file: ", e);
            }
        }

        this.languages = Collections.unmodifiableMap(languages);
    }

    @Override
    protected void onUnload() {
    }

    @Override
    public MessagesSettings getMessagesSettings(LanguageType type) {
        // Returns null for a language that was skipped or not yet loaded; there is no fallback
        // here.
        return languages.get(type);
    }

    @Override
    public MessagesSettings getMessagesSettingsByLanguage() {
        return this.getMessagesSettingsByLanguage(defaultLanguage);
    }

    @Override
    public MessagesSettings getMessagesSettingsByLanguage(LanguageType type) {
        MessagesSettings messages = this.calculateMessageDataByType(languages, type);
        if (messages != null) {
            return messages;
        }
        // Reached only when neither the requested nor the default language is in the map.
        return absoluteDefaultMessagesSettings;
    }

    @Override
    public Collection<MessagesSettings> getAllMessagesSettings() {
        Set<MessagesSettings> messagesSettingsSet = new HashSet<>();
        // With no loaded languages the set still holds the fallback, so callers never get an empty
        // collection. Because it is a new HashSet, entries that compare equal appear once.
        if (languages == null || languages.isEmpty()) {
            messagesSettingsSet.add(absoluteDefaultMessagesSettings);
        }
        if (languages != null) {
            messagesSettingsSet.addAll(languages.values());
        }
        return messagesSettingsSet;
    }

    /**
     * When client settings are ignored, the request is swapped for the default language. For
     * example, with DEPEND_ON_CLIENT_SETTINGS true and a request for a type that was never loaded,
     * map.get gives null and the default language's entry is returned; if that is also absent the
     * result is null.
     */
    public <T> T calculateMessageDataByType(Map<LanguageType, T> map, LanguageType type) {
        if (!ConfigSettings.IMP.LANGUAGE.DEPEND_ON_CLIENT_SETTINGS) {
            type = defaultLanguage;
        }

        T messages = map.get(type);
        if (messages != null) {
            return messages;
        }

        return map.get(this.defaultLanguage);
    }

    @Override
    public LanguageType getDefaultLanguage() {
        return this.defaultLanguage;
    }

    @Override
    public MessagesSettings getAbsoluteDefaultMessagesSettings() {
        return this.absoluteDefaultMessagesSettings;
    }

}
