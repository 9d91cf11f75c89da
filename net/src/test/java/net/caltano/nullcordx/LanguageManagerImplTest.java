package net.caltano.nullcordx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;

import net.caltano.nullcordx.api.config.messages.LanguageType;
import net.caltano.nullcordx.config.ConfigSettings;
import org.junit.jupiter.api.Test;

/**
 * The first load writes the default translation; messages expand {PRFX} and {NL} at load;
 * the language follows the settings.
 */
class LanguageManagerImplTest {

    @Test
    void messagesAreExpandedAndChosenByLanguage() throws Exception {
        // ConfigSettings.IMP is shared static state, so it is reset to defaults first.
        ConfigSettings.IMP.reload();
        Path translates = Paths.get("NullCordX", "translates");
        Files.createDirectories(translates);
        // Removing the English file makes the load write the default translation again.
        Files.deleteIfExists(translates.resolve("messages_en_us.yml"));
        Files.writeString(translates.resolve("messages_ru_ru.yml"),
                "prefix: \"<red>RU\"\nmessages:\n  nullcordx:\n    not-player: \"{PRFX}{NL}bot\"\n");

        LanguageManagerImpl manager = new LanguageManagerImpl(new NullCordXLogger(Logger.getGlobal()), null);
        manager.onLoad(ForkJoinPool.commonPool());
        assertTrue(Files.exists(translates.resolve("messages_en_us.yml")));
        // The English default must have {PRFX} expanded into the prefix.
        assertEquals("<blue><bold>Null<aqua><bold>Cord<white><bold>X <gray>»<RESET> <green>Checking in progress, please wait...",
                manager.getMessagesSettingsByLanguage(LanguageType.EN_US).MESSAGES.NULLCORDX.FALL_CHECKING.getOriginalReplaced());
        // Here {PRFX} becomes "<red>RU" and {NL} becomes a newline.
        assertEquals("<red>RU\nbot", manager.getMessagesSettingsByLanguage(LanguageType.RU_RU).MESSAGES.NULLCORDX.NOT_PLAYER.getOriginalReplaced());
        // A language without its own file falls back to English.
        assertEquals(LanguageType.EN_US, manager.getMessagesSettingsByLanguage(LanguageType.ES_ES).getType());

        ConfigSettings.IMP.LANGUAGE.DEFAULT_TRANSLATION = "ru_ru";
        ConfigSettings.IMP.LANGUAGE.DEPEND_ON_CLIENT_SETTINGS = false;
        manager.onLoad(ForkJoinPool.commonPool());
        assertEquals(LanguageType.RU_RU, manager.getDefaultLanguage());
        // With client settings ignored, every language returns the default language's messages.
        assertSame(manager.getMessagesSettings(LanguageType.RU_RU), manager.getMessagesSettingsByLanguage(LanguageType.EN_US));
    }
}
