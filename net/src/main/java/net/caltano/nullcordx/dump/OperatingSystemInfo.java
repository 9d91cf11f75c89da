/*
 * Reads the OS architecture, name and version from the standard os.* system properties once, at
 * construction, and returns them unchanged.
 */
package net.caltano.nullcordx.dump;

public class OperatingSystemInfo {

  private final String architecture = System.getProperty("os.arch");
  private final String operatingSystem = System.getProperty("os.name");
  private final String operatingSystemVersion = System.getProperty("os.version");

  public String getArchitecture() {
    return architecture;
  }

  public String getOperatingSystem() {
    return operatingSystem;
  }

  public String getOperatingSystemVersion() {
    return operatingSystemVersion;
  }
}
