/*
 * Decides whether a connecting player's address belongs to a blacklisted country, reusing a cached
 * lookup where it can. onAdded freezes the player at a synchronized position and calls startCheck,
 * which queues startLookup on the connection's event loop. startLookup first asks the manager for
 * a cached checker for the address. It submits a fresh lookup only when nothing is cached or the
 * cached result is flagged to be checked again, and that lookup's callback moves back to the event
 * loop before completing. On both paths a missing country code counts as a pass.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.net.InetAddress;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.antibot.maxmind.AntiCountryManagerImpl;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.antibot.ExecutorCallback;
import net.caltano.nullcordx.api.antibot.maxmind.CachedDataChecker;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;
import net.caltano.nullcordx.api.antibot.maxmind.countrylimiter.CountryResultData;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.config.AntibotSettings;

public class CountryCheck extends AbstractBoundingChecking {
    private final AntiCountryManagerImpl antiCountryManager;

    public CountryCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX, AxisAlignedBounding axisAlignedBounding) {
        super(checkingFactory, connector, nullCordX, axisAlignedBounding);
        // Taken from the proxy singleton rather than from the nullCordX argument.
        this.antiCountryManager = BungeeCord.getInstance().getNullCordX().getAntiCountryManager();
    }

    @Override
    public String getName() {
        return "Country";
    }

    @Override
    public void onAdded(boolean flush) {
        connector.disableFalling();
        connector.sendCachedPacket(nullCordX.getCachedPacketManager().getCachedSynchronizePlayerPosition());
        connector.awaitTeleportConfirm();

        // startCheck defers the work to a later event-loop task, so onAdded returns before any
        // cache access or lookup takes place.
        startCheck();
    }

    @Override
    public void onRemoved() {

    }

    @Override
    public void onScheduledTask() {
        connector.sendCachedPacketWithDelay(
                nullCordX.getCachedPacketManager()
                        .getCachedMessagesByLanguage(connector.getLanguageType())
                        .getCachedMessageCountryChecking(),
                AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
    }

    public void startCheck() {
        // Even when startCheck is called from outside onAdded, startLookup runs on the
        // connection's event loop, and it is skipped if the player has already left.
        connector.getChannel().getHandle().eventLoop().execute(() -> {
            if (connector.isDisconnected()) return;
            startLookup();
        });
    }

    private void startLookup() {
        InetAddress address = connector.getInetAddress();
        CachedDataChecker<CountryResultData> cachedCountryChecker = antiCountryManager.getCheckerByAddress(address);

        // A null checker means the address has no cache entry, so control falls through to a fresh
        // lookup.
        if (cachedCountryChecker != null) {
            CountryResultData countryResultData = cachedCountryChecker.getCachedResult();

            if (nullCordX.canSendDebugLog()) {
                nullCordX.sendDebugLog("Country cached check result for address '" + address.getHostAddress() + "': " + countryResultData);
            }

            MaxMindResult result = countryResultData.getResult();

            // A cached result without the check-again flag is final, whatever its result value,
            // and the stored country code decides. A flagged result falls through to a new lookup
            // as if nothing were cached.
            if (!result.isCheckAgainIfCached()) {
                String countryISO = countryResultData.getCountryISO();

                // A null country code passes; a code is blocked only when the manager lists it as
                // blacklisted.
                if (countryISO != null && antiCountryManager.isBlacklistedCountryISO(countryISO)) {
                    complete(KickType.COUNTRY, "Blacklisted country");
                } else {
                    complete();
                }

                return;
            }
        }

        antiCountryManager.submitLookup(address, new ExecutorCallback<CachedDataChecker<CountryResultData>>() {
            @Override
            public boolean canExecute() {
                // Lets the manager skip the lookup once the player has gone.
                return !connector.isDisconnected();
            }

            @Override
            public void onExecute(CachedDataChecker<CountryResultData> cachedCountryChecker) {
                // Skips queuing for a closed connection. The check inside the task covers a close
                // that happens while the task is queued.
                if (connector.isDisconnected()) return;
                connector.getChannel().getHandle().eventLoop().execute(() -> {
                    if (connector.isDisconnected()) return;
                    CountryResultData cachedResult = cachedCountryChecker.getCachedResult();

                    if (nullCordX.canSendDebugLog()) {
                        nullCordX.sendDebugLog("Country check result for address '" + address.getHostAddress() + "': " + cachedResult);
                    }

                    MaxMindResult result = cachedResult.getResult();

                    // Only SUCCESSFULLY looks at the country code. ALREADY_CHECKING and ERROR fail
                    // the player with their own kick types, and any other result value lets the
                    // player pass.
                    switch (result) {
                        case SUCCESSFULLY: {
                            String countryISO = cachedResult.getCountryISO();

                            if (countryISO != null && antiCountryManager.isBlacklistedCountryISO(countryISO)) {
                                complete(KickType.COUNTRY, "Blacklisted country");
                            } else {
                                complete();
                            }

                            break;
                        }

                        case ALREADY_CHECKING:
                            complete(KickType.ALREADY_CHECKING, "The address is already being verified for country");
                            break;

                        case ERROR:
                            complete(KickType.CHECKING_ERROR, "Error while checking for country");
                            break;

                        default:
                            complete();
                            break;
                    }
                });
            }
        });
    }
}
