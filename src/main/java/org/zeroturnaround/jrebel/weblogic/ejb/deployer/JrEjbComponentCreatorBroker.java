/*
 * Declares the same two per-class hooks as JrEjbComponentCreator, as a separate type.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import java.util.Set;

public interface JrEjbComponentCreatorBroker {
  void jrInitializeComponent(Class<?> klass);

  void jrLateWireComponent(Class<?> klass, Set<?> visitedMetadata);
}
