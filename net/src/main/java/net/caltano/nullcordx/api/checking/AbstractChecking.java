package net.caltano.nullcordx.api.checking;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.caltano.nullcordx.api.KickType;

/**
 * Base for a single verification step; as a packet handler it receives the client's packets while
 * it is the active checking.
 */
public abstract class AbstractChecking extends AbstractPacketHandler {

    /**
     * @return name of checking
     */
    public abstract String getName();

    /**
     * This method calls once per checking (when started)
     *
     * @param cached is result of cache
     */
    public abstract void onAdded(boolean cached);

    /**
     * This method calls once per checking (when removed)
     */
    public abstract void onRemoved();

    /**
     * This method calls every second
     */
    public abstract void onScheduledTask();

    /**
     * Complete checking with providing additional params
     *
     * @param type   optional kick type to specify if the checking failed
     * @param reason optional reason message to display if the checking failed
     */
    public abstract void complete(KickType type, String reason);

    /**
     * Complete checking without providing additional params
     */
    public void complete() {
        // Null kick type and null reason mean the checking finished without a failure cause.
        this.complete(null, null);
    }

    /**
     * Gets original checking factory
     *
     * @return checking factory
     */
    public abstract CheckingFactory getCheckingFactory();

    @Override
    public String toString() {
        // Logs and debug output show the checking by its name alone.
        return this.getName();
    }
}
