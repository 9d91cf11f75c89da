/*
 * Decides whether a connecting client reaches the server through a proxy. It first uses a cached
 * result from the anti-proxy manager and otherwise submits a fresh lookup, then ends the check
 * either as a pass or with a kick type and reason. onAdded pins the player's position and waits
 * for the teleport confirmation before the lookup starts. Every decision runs on the connection's
 * event loop, and each hop re-checks for disconnection so a departed client is never completed.
 */
package net.caltano.nullcordx.antibot.virtual.checks;

import java.net.InetAddress;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.antibot.antiproxy.AntiProxyManagerImpl;
import net.caltano.nullcordx.antibot.antiproxy.CachedProxyCheckerImpl;
import net.caltano.nullcordx.api.KickType;
import net.caltano.nullcordx.api.NullCordX;
import net.caltano.nullcordx.api.antibot.ExecutorCallback;
import net.caltano.nullcordx.api.antibot.antiproxy.CachedProxyChecker;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.api.checking.CheckingFactory;
import net.caltano.nullcordx.api.checking.CheckingUser;
import net.caltano.nullcordx.api.utils.location.AxisAlignedBounding;
import net.caltano.nullcordx.config.AntibotSettings;

/**
 * Checking for connection via proxy servers.
 *
 */
public class ProxyCheck extends AbstractBoundingChecking {

  /**
   * Resolved once per check instance from the global server instance, and used for both the cached
   * lookup and the fresh submission.
   */
  private final AntiProxyManagerImpl antiProxyManager = BungeeCord.getInstance()
      .getNullCordX()
      .getAntiProxyManager();

  public ProxyCheck(CheckingFactory checkingFactory, CheckingUser connector, NullCordX nullCordX,
      AxisAlignedBounding axisAlignedBounding) {
    super(checkingFactory, connector, nullCordX, axisAlignedBounding);
  }

  @Override
  public String getName() {
    return "Proxy";
  }

  @Override
  public void onAdded(boolean flush) {
    // Falling is disabled and the position is synchronized before the teleport confirmation is
    // awaited, so the client is held in place while the proxy result is pending.
    connector.disableFalling();
    connector.sendCachedPacket(nullCordX.getCachedPacketManager()
        .getCachedSynchronizePlayerPosition());
    connector.awaitTeleportConfirm();
    startCheck();
  }

  @Override
  public void onRemoved() {
  }

  @Override
  public void onScheduledTask() {
    // Repeats the localized "checking" message, delayed by the dimension-message delay from the
    // antibot settings.
    connector.sendCachedPacketWithDelay(
        nullCordX.getCachedPacketManager()
            .getCachedMessagesByLanguage(connector.getLanguageType())
            .getCachedMessageProxyChecking(),
        AntibotSettings.IMP.ANTIBOT.DIMENSION.MESSAGES.CHECKING_MESSAGES_DELAY);
  }

  public void startCheck() {
    // Hops onto the channel's event loop so that the lookup and every later complete call come
    // from the connection's own thread, and does nothing if the client has already left.
    connector.getChannel().getHandle().eventLoop().execute(() -> {
      if (connector.isDisconnected()) {
        return;
      }
      startLookup();
    });
  }

  private void startLookup() {
    InetAddress address = connector.getInetAddress();

    // A cached checker decides at once unless its result asks to be checked again: an allowed
    // result passes, and any other result kicks with PROXY; a re-check result falls through to a
    // fresh lookup.
    CachedProxyCheckerImpl cachedProxyChecker = antiProxyManager.getCheckerByAddress(address);
    if (cachedProxyChecker != null) {
      ProxyResult result = cachedProxyChecker.getCachedResult();
      if (nullCordX.canSendDebugLog()) {
        nullCordX.sendDebugLog(
            "Proxy cached check result for address '" + address.getHostAddress() + "': " + result);
      }
      if (!result.isCheckAgainIfCached()) {
        if (result.isAllowed()) {
          complete();
        } else {
          complete(KickType.PROXY, "Proxy detected");
        }
        return;
      }
    }

    // canExecute lets the manager skip work for clients that have gone, and onExecute re-checks
    // because the client can disconnect between those two calls.
    antiProxyManager.submitLookup(address, new ExecutorCallback<CachedProxyChecker>() {
      @Override
      public boolean canExecute() {
        return !connector.isDisconnected();
      }

      @Override
      public void onExecute(CachedProxyChecker cachedProxyChecker) {
        if (connector.isDisconnected()) {
          return;
        }

        // The callback may run on another thread, so the result is handed back to the event loop,
        // where disconnection is checked once more before completing.
        connector.getChannel().getHandle().eventLoop().execute(() -> {
          if (connector.isDisconnected()) {
            return;
          }

          ProxyResult result = cachedProxyChecker.getCachedResult();
          if (nullCordX.canSendDebugLog()) {
            nullCordX.sendDebugLog(
                "Proxy check result for address '" + address.getHostAddress() + "': " + result);
          }
          // DETECTED, ALREADY_CHECKING and ERROR each kick with their own type and reason; every
          // other result completes the check as passed.
          switch (result) {
            case DETECTED -> complete(KickType.PROXY, "Proxy detected");
            case ALREADY_CHECKING -> complete(KickType.ALREADY_CHECKING, "The address is already being verified for proxy");
            case ERROR -> complete(KickType.CHECKING_ERROR, "Error while checking for proxy");
            default -> complete();
          }
        });
      }
    });
  }
}
