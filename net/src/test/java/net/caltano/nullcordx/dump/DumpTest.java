package net.caltano.nullcordx.dump;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Guice;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DumpTest {

    @Test
    void configsAreGatheredMaskedAndTheSystemFactsStopAtTheHiddenPropertyName() {
        BungeeCord bungee = new BungeeCord();
        NullCordXLogger logger = new NullCordXLogger(bungee.getLogger());
        // The instance is set on the host before any dump class is built.
        bungee.setNullCordX(Guice.createInjector(binder -> binder.bind(NullCordXLogger.class).toInstance(logger))
                .getInstance(NullCordXImpl.class));
        // A real-looking key is set so the masking can be seen: the gathered config must show
        // "HIDDEN", not the key.
        ConfigSettings.IMP.YOUR_LICENSE = "a-secret-key";

        ConfigsInfo configs = new ConfigsInfo();
        assertEquals("HIDDEN", configs.getNullcordxConfig().get("your-license"));
        assertFalse(configs.getMessagesConfig().isEmpty());

        // SystemInfo reads a system property whose name is one of the hidden strings, left empty.
        assertThrows(IllegalArgumentException.class, MainDump::new);
    }
}
