/*
 * A virtual check that does no checking of its own: it only flushes the channel when asked, and
 * none of its methods call complete.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.checking.AbstractVirtualChecking;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;

public class DummyCheck extends AbstractVirtualChecking {
    public DummyCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX) {
        super(checkingFactory, connector, nullCordX);
    }

    @Override
    public String getName() {
        return "Dummy";
    }

    @Override
    public void onAdded(boolean flush) {
        // Flushes whatever is already written to the channel, since this check writes nothing
        // itself.
        if (flush) {
            connector.getChannel().getHandle().flush();
        }
    }

    @Override
    public void onRemoved() {

    }

    @Override
    public void onScheduledTask() {

    }
}
