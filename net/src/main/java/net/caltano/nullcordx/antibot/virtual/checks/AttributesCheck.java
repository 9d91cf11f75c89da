/*
 * Runs a name-and-brand lookup for a connecting player held in a bounded virtual area, and ends
 * the check from the lookup's answer. onAdded freezes the player at a synchronized position and
 * queues the lookup on the connection's event loop. The limiter answers through a callback, which
 * moves back onto the event loop before it reads the response and calls complete. Each step first
 * checks whether the connection has closed, so a player who has left never gets a result.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.antibot.attributeslimiter.AntiBotAttributesLimiter;
import net.caltano.nullcordx.antibot.attributeslimiter.AttributeLookupResponse;
import net.caltano.nullcordx.antibot.attributeslimiter.AttributeResponse;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.config.AntibotSettings;

public class AttributesCheck extends AbstractBoundingChecking {
    private final AntiBotAttributesLimiter antiBotAttributesLimiter;

    public AttributesCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding region) {
        super(checkingFactory, connector, nullCordX, region);
        // Fetched from the proxy singleton, not from the nullCordX argument passed to the
        // constructor.
        this.antiBotAttributesLimiter = BungeeCord.getInstance().getNullCordX().getAntiBotManager().getAntiBotAttributesLimiter();
    }

    @Override
    public String getName() {
        return "Attributes";
    }

    @Override
    public void onAdded(boolean flush) {
        // Falling is disabled and the position is synchronized before waiting for the teleport
        // confirmation, so the player stays still at a known spot while the lookup runs.
        connector.disableFalling();
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPosition());
        connector.awaitTeleportConfirm();

        // The lookup starts as a queued event-loop task, not inline. The connection may close
        // before the task runs, so it checks again first.
        connector.getChannel().getHandle().eventLoop().execute(() -> {
            if (connector.isDisconnected()) return;
            startLookup();
        });
    }

    @Override
    public void onRemoved() {

    }

    /**
     * Re-sends the cached checking message in the player's language after the configured
     * checking-message delay.
     */
    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(
                nullCordX.getCachedPacketManager()
                        .getCachedMessagesByLanguage(connector.getLanguageType())
                        .getCachedMessageCountryChecking(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    private void startLookup() {
        antiBotAttributesLimiter.submitLookup(connector.getName(), connector.getBrand(), new AttributeLookupResponse() {
            @Override
            public boolean canExecute() {
                // Lets the limiter skip the work when the player has already gone.
                return !connector.isDisconnected();
            }

            @Override
            public void onExecute(AttributeResponse attributeResponse) {
                // The first check avoids queuing anything for a closed connection. The second
                // check, inside the task, covers a close while the task waits in the queue.
                if (connector.isDisconnected()) return;
                connector.getChannel().getHandle().eventLoop().execute(() -> {
                    if (connector.isDisconnected()) return;

                    if (nullCordX.canSendDebugLog()) {
                        nullCordX.sendDebugLog("Attributes check result for name '" + connector.getName() + "': " + attributeResponse);
                    }

                    // A blacklisted nickname takes precedence over a blacklisted brand: when both
                    // are flagged, the result is BLACKLISTED_USERNAME.
                    if (attributeResponse.isNicknameDetected()) {
                        complete(KickType.BLACKLISTED_USERNAME, "Blacklisted username detected");
                        return;
                    }

                    if (attributeResponse.isBrandDetected()) {
                        complete(KickType.BLACKLISTED_BRAND, "Blacklisted brand detected");
                        return;
                    }

                    // Neither flag set, so the check passes.
                    complete();
                });
            }
        });
    }
}
