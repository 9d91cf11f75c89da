/*
 * Reports free, total and max heap from Runtime as whole-mebibyte strings computed at
 * construction; integer division truncates, so 1,572,864 bytes shows as "1MB".
 */
package net.caltano.nullcordx.dump;

import net.caltano.nullcordx.libs.fasterxml.jackson.annotation.JsonIgnore;

public class RamInfo {

  @JsonIgnore
  private static final long MEGABYTE = 1048576L;

  private final String free = Runtime.getRuntime().freeMemory() / MEGABYTE + "MB";
  private final String total = Runtime.getRuntime().totalMemory() / MEGABYTE + "MB";
  private final String max = Runtime.getRuntime().maxMemory() / MEGABYTE + "MB";

  public String getFree() {
    return free;
  }

  public String getTotal() {
    return total;
  }

  public String getMax() {
    return max;
  }
}
