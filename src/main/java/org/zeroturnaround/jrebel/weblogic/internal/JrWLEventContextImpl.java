/*
 * Lets an event context forward snapshot storing and releasing.
 */
package org.zeroturnaround.jrebel.weblogic.internal;

public interface JrWLEventContextImpl {
  void jrStoreOldBoundedValues();
  void jrReleaseStoredValues();
}
