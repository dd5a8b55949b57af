/*
 * Lets a naming node snapshot its bindings and later release them.
 */
package org.zeroturnaround.jrebel.weblogic.internal;

public interface JrBasicNamingNode {
  void jrStoreOldBoundedValues();
  void jrReleaseStoredValues();
}
