/*
 * Root of the diagnostic dump: each section is built by its field initializer, in declaration
 * order, when a MainDump is created, so all values describe that moment, and the getters expose
 * the tree for serialization. Construction fails with a RuntimeException if ConfigsInfo cannot
 * mask a config.
 */
package net.caltano.nullcordx.dump;

public class MainDump {

  private final DumpInfo dumpInfo = new DumpInfo();
  private final OperatingSystemInfo operatingSystemInfo = new OperatingSystemInfo();
  private final SystemInfo systemInfo = new SystemInfo();
  private final ProcessInfo processInfo = new ProcessInfo();
  private final JavaInfo javaInfo = new JavaInfo();
  private final ConfigsInfo configsInfo = new ConfigsInfo();
  private final PluginsInfo pluginsInfo = new PluginsInfo();

  public DumpInfo getDumpInfo() {
    return dumpInfo;
  }

  public OperatingSystemInfo getOperatingSystemInfo() {
    return operatingSystemInfo;
  }

  public SystemInfo getSystemInfo() {
    return systemInfo;
  }

  public ProcessInfo getProcessInfo() {
    return processInfo;
  }

  public JavaInfo getJavaInfo() {
    return javaInfo;
  }

  public ConfigsInfo getConfigsInfo() {
    return configsInfo;
  }

  public PluginsInfo getPluginsInfo() {
    return pluginsInfo;
  }
}
