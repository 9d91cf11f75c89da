/*
 * Holds the JVM's input arguments, such as -Xmx options, read once at construction; the main class
 * and program arguments are not included.
 */
package net.caltano.nullcordx.dump;

import java.lang.management.ManagementFactory;
import java.util.List;

public class FlagsInfo {

  private final List<String> flags = ManagementFactory.getRuntimeMXBean().getInputArguments();

  public List<String> getFlags() {
    return this.flags;
  }
}
