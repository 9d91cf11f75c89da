/*
 * Bundles a fixed plugin version string, the BungeeCord.UPTIME value as stored, and new memory and
 * JVM flag snapshots. RamInfo and FlagsInfo are created in the constructor, so their figures come
 * from the moment this object is built.
 */
package net.caltano.nullcordx.dump;

import net.md_5.bungee.BungeeCord;

public class ProcessInfo {

  private final String nullcordxVersion = "3.8.4";
  private final long processUptime;
  private final RamInfo ramInfo;
  private final FlagsInfo flagsInfo;

  public ProcessInfo() {
    this.processUptime = BungeeCord.UPTIME;
    this.ramInfo = new RamInfo();
    this.flagsInfo = new FlagsInfo();
  }

  public String getNullcordxVersion() {
    return nullcordxVersion;
  }

  public long getProcessUptime() {
    return processUptime;
  }

  public RamInfo getRamInfo() {
    return ramInfo;
  }

  public FlagsInfo getFlagsInfo() {
    return flagsInfo;
  }
}
