/*
 * Produces a list of AbstractChecking instances for one connector and NullCordXImpl pair, the
 * multi-check counterpart of CheckingFactory.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;

public interface CheckingListFactory {
    List<AbstractChecking> createCheckingList(VirtualConnector connector, NullCordXImpl nullCordX);
}
