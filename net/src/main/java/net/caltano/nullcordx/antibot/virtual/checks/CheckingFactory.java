/*
 * Creates a single AbstractChecking bound to the given connector and NullCordXImpl instance.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;

public interface CheckingFactory {
    AbstractChecking createChecking(VirtualConnector connector, NullCordXImpl nullCordX);
}
