/*
 * Base for checks bound to one factory, user and API handle; subclasses add the name and lifecycle
 * hooks.
 */
package net.caltano.nullcordx.api.checking;

import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;

public abstract class AbstractVirtualChecking extends AbstractChecking {

    protected final CheckingFactory checkingFactory;
    protected final CheckingUser connector;
    protected final NullCordX nullCordX;

    public AbstractVirtualChecking(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX) {
        this.checkingFactory = checkingFactory;
        this.connector = connector;
        this.nullCordX = nullCordX;
    }

    @Override
    public CheckingFactory getCheckingFactory() {
        return this.checkingFactory;
    }

    @Override
    public void complete(KickType type, String reason) {
        // Completion is delegated to the user; the no-argument complete() passes a null type and
        // reason through here unchanged.
        this.connector.completeChecking(type, reason);
    }
}
