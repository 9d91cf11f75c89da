package net.caltano.nullcordx;

import java.util.logging.Logger;

import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.SQLSettings;
import net.caltano.nullcordx.libs.google.inject.AbstractModule;
import net.caltano.nullcordx.libs.google.inject.Guice;

/**
 * Test helper: the proxy's object as the start makes it (a Guice injector with the logger), with
 * the settings read as load() reads them once the licence check has passed. The test then loads
 * the components its job needs, in asyncLoad()'s order.
 */
public final class TestNullCordX {

    public static NullCordXImpl create() {
        NullCordXLogger logger = new NullCordXLogger(Logger.getLogger("NullCordXTest"));
        NullCordXImpl nullCordX = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(NullCordXLogger.class).toInstance(logger);
            }
        }).getInstance(NullCordXImpl.class);

        ConfigSettings.IMP.setLogger(logger);
        ConfigSettings.IMP.reload();
        AntibotSettings.IMP.setLogger(logger);
        AntibotSettings.IMP.reload();
        SQLSettings.IMP.setLogger(logger);
        SQLSettings.IMP.reload();
        return nullCordX;
    }

    private TestNullCordX() {
    }
}
