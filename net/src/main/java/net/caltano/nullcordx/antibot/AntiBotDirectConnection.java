/*
 * Remembers addresses for a configured number of seconds and treats a connection as direct when
 * its address is not remembered. The cache is built only when the mode is not -1. Mode 1 enables
 * the check at all times, and mode 0 enables it only during a bot attack. A remembered address is
 * used up by its first lookup.
 */
package net.caltano.nullcordx.antibot;

import java.net.InetAddress;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.connection.InitialHandler;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Cache;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

@Singleton
public class AntiBotDirectConnection extends ManagerComponent {

  /**
   * Null means the check is disabled or unloaded; each method returns early in that case.
   */
  private Cache<InetAddress, InetAddress> cache = null;

  @Inject
  public AntiBotDirectConnection(NullCordXLogger logger, NullCordXImpl nullCordX) {
    super(logger, nullCordX, "AntiBotDirectConnection");
  }

  @Override
  protected void onLoad(ForkJoinPool executor) {
    if (AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.MODE == -1) {
      this.logger.log(Level.INFO, this.componentName + " disabled by configuration!");
      return;
    }

    this.cache = Caffeine.newBuilder().executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR)
        .scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER).initialCapacity(1000)
        .expireAfterWrite(AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.CACHE_TIME,
            TimeUnit.SECONDS).build();
  }

  @Override
  protected void onUnload() {
    clear();
    // After unload the cache is null, so later calls do nothing and isEnabled returns false.
    this.cache = null;
  }

  public boolean isEnabled() {
    if (this.cache == null) {
      return false;
    }

    if (AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.MODE == 1) {
      return true;
    } else if (AntibotSettings.IMP.ANTIBOT.DIRECT_CONNECTION_CHECK.MODE == 0) {
      return this.nullCordX.isUnderBotAttack();
    } else {
      return false;
    }
  }

  public boolean isDirectConnected(InitialHandler handler) {
    if (this.cache == null) {
      return false;
    }

    // Geyser connections are never treated as direct
    if (handler.isGeyser()) {
      return false;
    }

    InetAddress address = handler.getAddress().getAddress();

    // Despite its name, present is true when the address is absent, meaning a direct connection. A
    // hit invalidates the entry, so each add covers one later lookup.
    boolean present = this.cache.getIfPresent(address) == null;
    if (!present) {
      this.cache.invalidate(address);
    }

    return present;
  }

  public void add(InetAddress address) {
    if (this.cache == null) {
      return;
    }

    this.cache.put(address, address);
  }

  public void clear() {
    if (this.cache == null) {
      return;
    }

    this.cache.invalidateAll();
  }
}
