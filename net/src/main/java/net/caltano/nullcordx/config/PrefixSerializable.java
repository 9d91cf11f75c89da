/*
 * Interface for objects whose string prefix can be read and replaced.
 */
package net.caltano.nullcordx.config;

public interface PrefixSerializable {

  String getPrefix();

  void setPrefix(String prefix);
}
