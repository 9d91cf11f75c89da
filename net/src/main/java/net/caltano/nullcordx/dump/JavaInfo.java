/*
 * Snapshots the JVM name and vendor from system properties and the VM version from the runtime
 * MXBean at construction; an unset property leaves its field null.
 */
package net.caltano.nullcordx.dump;

import java.lang.management.ManagementFactory;

public class JavaInfo {

  private final String javaName = System.getProperty("java.vm.name");
  private final String javaVendor = System.getProperty("java.vendor");
  private final String javaVersion = ManagementFactory.getRuntimeMXBean().getVmVersion();

  public String getJavaName() {
    return javaName;
  }

  public String getJavaVendor() {
    return javaVendor;
  }

  public String getJavaVersion() {
    return javaVersion;
  }
}
