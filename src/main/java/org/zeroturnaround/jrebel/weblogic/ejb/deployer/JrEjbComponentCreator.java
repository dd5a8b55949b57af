package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Implemented by patched component creators so callers can forward a class for initialization.
 */
public interface JrEjbComponentCreator {
  void jrInitializeComponent(Class<?> klass);
}
