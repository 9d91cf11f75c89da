/*
 * Verifies a connecting player's ASN inside the virtual check. When the check is added, the player
 * is held in place, sent a position sync and put into waiting for the teleport confirm. The lookup
 * then starts on the channel's event loop. A cached result is used directly unless its result asks
 * to be checked again; otherwise an asynchronous lookup is submitted to AntiASNManagerImpl. Its
 * callback hands the result back to the event loop and maps it to a pass or a kick. Disconnection
 * is tested at every thread hop, so closed connections do no further work.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.net.InetAddress;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.antibot.maxmind.AntiASNManagerImpl;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.antibot.ExecutorCallback;
import net.caltano.nullcordx.api.antibot.maxmind.CachedDataChecker;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;
import net.caltano.nullcordx.api.antibot.maxmind.asnlimiter.ASNResultData;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.config.AntibotSettings;

public class ASNCheck extends AbstractBoundingChecking {

    /**
     * Taken from the global instance in the constructor, not injected.
     */
    private final AntiASNManagerImpl antiASNManager;

    public ASNCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding);
        this.antiASNManager = BungeeCord.getInstance().getNullCordX().getAntiASNManager();
    }

    @Override
    public String getName() {
        return "ASN";
    }

    @Override
    public void onAdded(boolean flush) {
        // Falling is disabled and a confirm is awaited before the lookup starts. While that
        // teleport is awaited, AbstractBoundingChecking ignores positions outside the allowed box.
        this.connector.disableFalling();
        this.connector.sendCachedPacket(this.nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPosition());
        this.connector.awaitTeleportConfirm();
        this.startCheck();
    }

    @Override
    public void onRemoved() {
    }

    @Override
    public void onScheduledTask() {
        this.connector.sendCachedPacketWithDelay(this.nullCordX.getCachedPacketManager().getCachedMessagesByLanguage(this.connector.getLanguageType()).getCachedMessageASNChecking(), AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    public void startCheck() {
        // Runs startLookup on the connection's event loop, so the lookup starts and completes on
        // the same thread that handles the channel's packets.
        this.connector.getChannel().getHandle().eventLoop().execute(() -> {
            if (this.connector.isDisconnected()) {
                return;
            }

            this.startLookup();
        });
    }

    private void startLookup() {
        final InetAddress address = this.connector.getInetAddress();
        // A null checker means no cached entry exists yet, and control falls through to an
        // asynchronous lookup.
        final CachedDataChecker<ASNResultData> cachedASNChecker = this.antiASNManager.getCheckerByAddress(address);

        if (cachedASNChecker != null) {
            final ASNResultData asnResultData = cachedASNChecker.getCachedResult();

            if (this.nullCordX.canSendDebugLog()) {
                this.nullCordX.sendDebugLog("ASN cached check result for address '" + address.getHostAddress() + "': " + asnResultData);
            }

            final MaxMindResult result = asnResultData.getResult();

            // A result that does not ask to be checked again is final. A null ASN or an ASN that
            // is not blacklisted passes without a new lookup.
            if (!result.isCheckAgainIfCached()) {
                final Long asn = asnResultData.getAsn();

                if (asn != null && this.antiASNManager.isBlacklistedASN(asn)) {
                    this.complete(KickType.ASN, "Blacklisted asn");
                } else {
                    this.complete();
                }

                return;
            }
        }

        // canExecute reports whether the connection is still open. onExecute checks again because
        // the player may leave while the lookup is running.
        this.antiASNManager.submitLookup(address, new ExecutorCallback<CachedDataChecker<ASNResultData>>() {

            @Override
            public boolean canExecute() {
                return !ASNCheck.this.connector.isDisconnected();
            }

            @Override
            public void onExecute(final CachedDataChecker<ASNResultData> cachedASNChecker) {
                if (ASNCheck.this.connector.isDisconnected()) {
                    return;
                }

                // The result is handed back to the channel's event loop before completing, so
                // completion happens on the same thread as startLookup.
                ASNCheck.this.connector.getChannel().getHandle().eventLoop().execute(() -> {
                    if (ASNCheck.this.connector.isDisconnected()) {
                        return;
                    }

                    final ASNResultData cachedResult = cachedASNChecker.getCachedResult();

                    if (ASNCheck.this.nullCordX.canSendDebugLog()) {
                        ASNCheck.this.nullCordX.sendDebugLog("ASN check result for address '" + address.getHostAddress() + "': " + cachedResult);
                    }

                    // SUCCESSFULLY with a blacklisted ASN kicks with KickType.ASN.
                    // ALREADY_CHECKING kicks with its own type, and ERROR kicks as CHECKING_ERROR.
                    // Any other result passes, including results such as NONE, LOCAL_ADDRESS and
                    // IGNORED.
                    switch (cachedResult.getResult()) {
                        case SUCCESSFULLY:
                            final Long asn = cachedResult.getAsn();

                            if (asn != null && ASNCheck.this.antiASNManager.isBlacklistedASN(asn)) {
                                ASNCheck.this.complete(KickType.ASN, "Blacklisted asn");
                            } else {
                                ASNCheck.this.complete();
                            }
                            break;
                        case ALREADY_CHECKING:
                            ASNCheck.this.complete(KickType.ALREADY_CHECKING, "The address is already being verified for asn");
                            break;
                        case ERROR:
                            ASNCheck.this.complete(KickType.CHECKING_ERROR, "Error while checking for asn");
                            break;
                        default:
                            ASNCheck.this.complete();
                            break;
                    }
                });
            }
        });
    }
}
