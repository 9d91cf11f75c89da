/*
 * Base class for antibot checks, each a packet handler tied to one VirtualConnector and the
 * NullCordXImpl instance; subclasses supply a name, hooks for being added or removed, and a
 * scheduled task.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.md_5.bungee.netty.PacketHandler;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;

public abstract class AbstractChecking extends PacketHandler {
    protected final VirtualConnector connector;
    protected final NullCordXImpl nullCordX;
    public AbstractChecking(VirtualConnector connector, NullCordXImpl nullCordX) {
        this.connector = connector;
        this.nullCordX = nullCordX;
    }

    public abstract String getName();

    public abstract void onAdded(boolean flush);

    public abstract void onRemoved();

    public abstract void onScheduledTask();

    /**
     * Completion is passed to the connector's completeChecking rather than handled in the check
     * itself.
     */
    public void complete() {
        connector.completeChecking();
    }

    @Override
    public String toString() {
        return getName();
    }
}
