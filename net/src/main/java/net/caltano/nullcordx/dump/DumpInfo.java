/*
 * Records the owner ID from NullCordXImpl.getBUF_UTIL() and the wall-clock time in epoch
 * milliseconds, both fixed at construction.
 */
package net.caltano.nullcordx.dump;

import net.caltano.nullcordx.NullCordXImpl;

public class DumpInfo {

  private final long licenseOwner = NullCordXImpl.getBUF_UTIL().getDiscord_id();
  private final long executionTime = System.currentTimeMillis();

  public long getLicenseOwner() {
    return this.licenseOwner;
  }

  public long getExecutionTime() {
    return this.executionTime;
  }
}
