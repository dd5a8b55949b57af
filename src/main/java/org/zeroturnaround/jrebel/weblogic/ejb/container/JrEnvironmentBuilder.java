/*
 * The contract that EnvironmentBuilderCBP makes the patched environment builder implement.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

public interface JrEnvironmentBuilder {

  void jrStoreOldBoundedValues();

  void jrReleaseStoredValues();

  void jrInitializeBuilder();

}
