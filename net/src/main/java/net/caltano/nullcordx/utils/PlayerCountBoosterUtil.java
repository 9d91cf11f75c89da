/*
 * Scales a reported player count by a configured multiplier. On load it reads the booster value
 * from settings and turns scaling on only when that value is not 1. Unload turns scaling off
 * again, after which getFakeOnline returns its input unchanged.
 */
package net.caltano.nullcordx.utils;

import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;

@Singleton
public class PlayerCountBoosterUtil extends ManagerComponent {

  private boolean enabled = false;
  private float booster = 1;

  @Inject
  public PlayerCountBoosterUtil(final NullCordXLogger logger, final NullCordXImpl nullCordX) {
    super(logger, nullCordX, "PlayerCountBooster");
  }

  @Override
  protected void onLoad(final ForkJoinPool executor) {
    final double boosted = ConfigSettings.IMP.ONLINE_BOOSTER;
    // A multiplier of exactly 1 would leave counts unchanged, so scaling stays off.
    if (boosted == 1) {
      return;
    }
    this.booster = (float) boosted;
    this.enabled = true;
  }

  @Override
  protected void onUnload() {
    this.enabled = false;
  }

  /**
   * Get fake online count
   *
   * @param online real online count
   * @return fake online count
   */
  public int getFakeOnline(final int online) {
    // Rounds to the nearest int: 37 online with a booster of 1.5 gives 55.5, which rounds to 56.
    return this.enabled ? Math.round(online * this.booster) : online;
  }
}
