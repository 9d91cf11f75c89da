package net.caltano.nullcordx.config;

import static net.caltano.nullcordx.config.SettingsTestSupport.deleteWorkFiles;
import static net.caltano.nullcordx.config.SettingsTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Job 4 (part): a message's {NL} is expanded when its settings file is loaded; the file keeps it.
 */
class MessagesPlaceholderTest {

    @Test
    void newLinePlaceholderIsExpandedAtLoad() throws IOException {
        deleteWorkFiles();
        start();
        assertEquals("<blue><bold>Null<aqua><bold>Cord<white><bold>X<reset>\n<aqua>YourNetwork motd.",
                MotdSettings.IMP.MOTD.CUSTOM.MOTD.getOriginalReplaced());
        assertTrue(Files.readString(Paths.get("NullCordX", "motd.yml")).contains("X<reset>{NL}<aqua>YourNetwork motd."));
    }
}
