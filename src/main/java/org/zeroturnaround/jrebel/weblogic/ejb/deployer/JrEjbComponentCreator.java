/*
 * Declares the two per-class hooks that rewritten creators forward to the creator they wrap.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import java.util.Set;

public interface JrEjbComponentCreator {
  void jrInitializeComponent(Class<?> klass);

  void jrLateWireComponent(Class<?> klass, Set<?> visitedMetadata);
}
